/*
 * Shows the tracks of one radio playlist and drives playback through a bound AudioService. The
 * playlist is either built at once from resource arrays, or loaded and expanded by the
 * Radio180383_PlaylistManager service. In the second case PlaylistManagerReceiver turns that
 * service's local broadcasts back into the playlist field, the list adapter and the audio
 * service's playlist. Buttons, list taps and menu items mostly send intents to the audio service.
 * AudioServiceReceiver and a self-repeating runnable keep the title, time, seek bar and play or
 * pause buttons current, but only while the service holds this same playlist. Context menus also
 * fetch track info into managed dialogs, share a track, and set a track as ringtone, notification
 * or alarm sound once the needed permissions are held; onCreate builds or requests the playlist,
 * onStart binds the service and registers receivers, and onStop saves the playlist, unbinds and
 * unregisters them.
 */
package com.mivorio.dev130378.app232694;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks from its own play, pause and stop buttons, and row clicks and row context-menu
 * requests through the two PlaylistAdapter listener interfaces.
 */
public class Radio180383 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
   private static boolean enabled = true;
   /**
    * Shared by every instance; isParentReachable asks it whether the parent screen can be reached.
    */
   private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
   private int toolbarColor;
   private String statusText;
   /**
    * Filled from the binder in playbackConnection and cleared in onDestroy; binding is
    * asynchronous, so most methods test it for null before use.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioReceiver;
   private boolean cacheConnected;
   /**
    * Cache service taken from cacheConnection; the download, cancel, rewind and delete menu
    * actions use it when present, and some of them fall back to starting AudioCacheService with an
    * intent when it is null.
    */
   private AudioCacheService cacheService;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver managerReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * Cancelled and dropped in onStop.
    */
   private Radio180383.CacheSyncTask cacheSyncTask;
   /**
    * Content view of the track info dialog, inflated in onCreateDialog(2) and read back by
    * onPrepareDialog and onSaveInstanceState for its fields and scroll position.
    */
   private View trackInfoView;

   /**
    * Scroll offset of the track info dialog: captured in onSaveInstanceState, restored in
    * onCreate, applied after the description is laid out, and reset to 0 by showTrackInfo for each
    * new display.
    */
   int trackInfoScrollY;

   /**
    * The six trackInfo strings are what the info dialog shows; applyTrackInfo or onMetadataLoaded
    * fill them, and onSaveInstanceState stores them so a recreated dialog shows the same text.
    */
   String trackInfoTitle;

   String trackInfoAlbum;

   String trackInfoArtist;

   String trackInfoYear;

   String trackInfoShoutcast;

   String trackInfoDescription;

   /**
    * Item whose info is being fetched; non-null means a fetch is pending, so it is saved as
    * GettingTrackInfo and onPrepareDialog(3) reads it to start the fetch.
    */
   AudioItem trackItem;

   /**
    * Running info fetch, cancelled when the progress dialog is cancelled and in onDestroy.
    */
   MetadataTask metadataTask;

   /**
    * URL of the last stream whose stats fetch reported an error; isNewBadHtml compares against it
    * so that stream is shown without stats instead of being fetched again. It is written from a
    * fetch callback, volatile makes that write visible to other threads, and it is kept across
    * recreation.
    */
   volatile String lastBadHtml;

   /**
    * True when the resource arrays describe a playlist that must be loaded or expanded by the
    * playlist manager instead of built at once; it gates saving in onStop and reloading in
    * onRestart.
    */
   private boolean playlistExpandable;

   /**
    * Asks for track 0 to be played once both the playlist and the service are ready; autoPlayTrack
    * takes precedence over it.
    */
   private boolean playFirstPending;

   private boolean retainingInstance;

   protected RecyclerView recycler;

   protected LinearLayoutManager layoutManager;

   /**
    * Refresh action from the options menu; null until the menu is created, or when no refresh
    * action is shown.
    */
   private MenuItem refreshItem;

   /**
    * Remembers a refresh-animation request made before refreshItem existed, so onCreateOptionsMenu
    * can start it; it is also saved across recreation.
    */
   private boolean progressRequested;

   /**
    * Whether the options menu keeps the refresh action; set only for expandable playlists.
    */
   private boolean needRefreshAction;

   /**
    * True while the track info dialog is meant to be visible; its OK and cancel handlers clear it,
    * and onPrepareDialog checks it before filling the dialog.
    */
   boolean showingTrackInfo;

   /**
    * The activity's playlist; onServiceConnected may replace it with the service's instance when
    * both describe the same list, so the list and the service then share one object.
    */
   private Playlist playlist;
   private CacheCallbacks cacheCallbacks;
   private SeekBar seekBar;
   private TextView timeCurrentView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   /**
    * Resource id handed to AppUtils.getAppName for the fallback share text.
    */
   int fallbackTextRes = -1;
   /**
    * pendingType and pendingIndex hold a set-as-sound request across permission dialogs and the
    * settings screen; -1 means none is pending.
    */
   private int pendingType = -1;
   private int pendingIndex = -1;
   private PlayerPreference playerPreference = PlayerPreference.STREAM;
   private Toast toast = null;
   /**
    * Tint for the controls; applyTheme replaces it, and this starting value stays only when no
    * color is given and no toolbar theme resolves.
    */
   private int colorPrimary = -536870913;
   private int colorAccent = -536870913;
   /**
    * serviceBound is true between connection and unbind; bindRequested keeps onStart and playTrack
    * from binding again while a bind is still in flight.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   /**
    * These flags decide which context-menu entries are offered and honoured; nothing in this class
    * changes them.
    */
   private boolean ringtoneEnabled = false;
   private boolean notificationEnabled = false;
   private boolean alarmEnabled = false;
   private boolean shareEnabled = true;
   private boolean shareAsAction = true;
   /**
    * Current phase of the paused-time blink; stopBlinking does not reset it, so a later blink can
    * start in either phase.
    */
   private boolean blinkVisible = false;
   /**
    * Created when the activity is constructed, so runnables posted to it run on the main thread's
    * looper.
    */
   private final Handler handler = new Handler();
   private int rotation = -1;
   /**
    * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is read only on
    * a fresh launch and cleared once used, so recreation does not replay it.
    */
   private int autoPlayTrack = -1;
   /**
    * Receives the audio service binding; the service may already hold a playlist from an earlier
    * session, so this reconciles the two before any auto-play.
    */
   private ServiceConnection playbackConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         // The service is taken from the binder's serviceRef; the null checks that follow cover it
         // being absent.
         Radio180383.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
         Radio180383.this.serviceBound = true;
         // Draws the title, time and buttons now that the service can be asked; updateNowPlaying
         // does nothing unless this playlist is the service's.
         Radio180383.this.updateNowPlaying();
         // A paused session of this playlist shows its time blinking, as AudioServiceReceiver does
         // for a Paused broadcast.
         if(Radio180383.this.audioService != null && Radio180383.this.isPlayingThisPlaylist() && Radio180383.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            Radio180383.this.startBlinking();
         }

         if(Radio180383.this.playlist != null && Radio180383.this.audioService != null) {
            // A non-empty service playlist for the same list wins: the activity and adapter adopt
            // the service's object, so its current index and state show. A different non-empty
            // playlist is left alone, and the service keeps playing it.
            Playlist servicePlaylist = Radio180383.this.audioService.getPlaylist();
            if(servicePlaylist != null && servicePlaylist.size() != 0) {
               if(Radio180383.this.playlist.isSameAs(servicePlaylist)) {
                  Radio180383.this.playlist = servicePlaylist;
                  Radio180383.this.audioService.playerType = 3;
                  Radio180383.this.audioService.setAutoResume(false);
                  PlaylistAdapter adapter = (PlaylistAdapter)Radio180383.this.recycler.getAdapter();
                  if(adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               // A null or empty service playlist is replaced by the activity's playlist, so play
               // and next commands have something to work on.
               Radio180383.this.audioService.setPlaylist(Radio180383.this.playlist);
               Radio180383.this.audioService.playerType = 3;
               Radio180383.this.audioService.setAutoResume(false);
            }

            // An explicit track from the launching intent is played and both auto-play requests
            // are consumed, so track 0 is not also played.
            if(Radio180383.this.autoPlayTrack >= 0) {
               Radio180383.this.playTrack(Radio180383.this.autoPlayTrack);
               Radio180383.this.autoPlayTrack = -1;
               Radio180383.this.playFirstPending = false;
               return;
            }

            if(Radio180383.this.playFirstPending) {
               Radio180383.this.playTrack(0);
               Radio180383.this.playFirstPending = false;
            }
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Only the flag is cleared; audioService keeps its last value until onDestroy.
         Radio180383.this.serviceBound = false;
      }
   };
   /**
    * Binding for the audio cache service. On connect, the service is given the shared cache file
    * name and, through requestMergeAndDelete, this activity's own cache file name.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         Radio180383.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
         Radio180383.this.cacheConnected = true;
         Radio180383.this.cacheService.setCurrentFile("audio_cache.dat");
         Radio180383.this.cacheService.requestMergeAndDelete("Radio180383_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         Radio180383.this.cacheConnected = false;
         // cacheCallbacks is dropped together with the connection.
         Radio180383.this.cacheCallbacks = null;
      }
   };
   /**
    * Each tick flips the time view between visible and invisible, so a paused position blinks;
    * stopBlinking stops the timer and leaves the view visible.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         if(Radio180383.this.timeCurrentView != null) {
            if(Radio180383.this.blinkVisible) {
               Radio180383.this.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
               Radio180383.this.timeCurrentView.setVisibility(View.INVISIBLE);
            }

            Radio180383.this.blinkVisible = !Radio180383.this.blinkVisible;
         }
      }
   });
   /**
    * Refreshes the time, and the seek bar when one is known, from the service. It reposts itself
    * one second later only while the service is playing, so the loop ends by itself on pause or
    * stop; a position of -1 shows as 0:00.
    */
   private Runnable progressRunnable = new Runnable() {
      @Override
      public final void run() {
         if(Radio180383.this.audioService != null) {
            if(Radio180383.this.seekBar != null) {
               int position = Radio180383.this.audioService.getPosition();
               if(position != -1) {
                  Radio180383.this.seekBar.setProgress(position);
                  Radio180383.this.setTimeText(TimeFormatter.format(position));
               } else {
                  Radio180383.this.seekBar.setProgress(position);
                  Radio180383.this.setTimeText("0:00");
               }

               if(Radio180383.this.audioService.isPlaying()) {
                  // The repost goes through whichever view is present; without a seek bar it uses
                  // timeCurrentView, which updateNowPlaying checks before the first post.
                  Radio180383.this.seekBar.postDelayed(Radio180383.this.progressRunnable, 1000L);
               }

               return;
            }

            int position = Radio180383.this.audioService.getPosition();
            if(position != -1) {
               Radio180383.this.setTimeText(TimeFormatter.format(position));
            } else {
               Radio180383.this.setTimeText("0:00");
            }

            if(Radio180383.this.audioService.isPlaying()) {
               Radio180383.this.timeCurrentView.postDelayed(Radio180383.this.progressRunnable, 1000L);
            }
         }
      }
   };

   /**
    * Builds the share text for a playlist item: the title, whatever of artist, album and year
    * exist in parentheses, then the URL for web items, all wrapped in the listening_to string.
    * Example: title Song, artist Ann, no album, year 1999 and a web URL u give Song (Ann, 1999) u.
    * A blank title falls back to the URL alone, and a null item gives empty text.
    */
   private String describeItem(AudioItem item) {
      String text = "";
      if(item != null) {
         String title = item.title;
         if(title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist;
            if(artist != null && artist.length() > 0) {
               hasArtist = true;
            } else {
               hasArtist = false;
            }

            boolean hasAlbum;
            if(album != null && album.length() > 0) {
               hasAlbum = true;
            } else {
               hasAlbum = false;
            }

            boolean hasYear;
            if(year != null && year.length() > 0) {
               hasYear = true;
            } else {
               hasYear = false;
            }

            // Parentheses are added only when at least one detail exists, and commas go only
            // between details that are present.
            if(hasArtist || hasAlbum || hasYear) {
               String details = title + " (";
               if(hasArtist) {
                  details = details + artist;
                  if(hasAlbum) {
                     details = details + ", " + album;
                  }

                  if(hasYear) {
                     details = details + ", " + year;
                  }
               } else if(hasAlbum) {
                  details = details + album;
                  if(hasYear) {
                     details = details + ", " + year;
                  }
               } else if(hasYear) {
                  details = details + year;
               }

               title = details + ")";
            }

            // Web items get the URL after a space even when details were added.
            if(item.isWebUrl()) {
               if(title.length() > 0) {
                  title = title + " ";
               }

               title = title + item.url;
            }

            text = title;
         } else {
            // With no title, a non-empty URL becomes the whole text; otherwise the text stays
            // empty.
            String uri = item.url;
            if(uri != null && uri.length() > 0) {
               text = item.url;
            }
         }
      }

      return this.getString(R.string.listening_to, text);
   }

   /**
    * Sets the item at index as a sound once WRITE_EXTERNAL_STORAGE is granted. Menu type 1, 2 or 3
    * maps to sound type 1, 2 or 4 for setAsSound, and the type doubles as the permission request
    * code so onRequestPermissionsResult can finish the job. The pending fields are cleared when
    * the sound is set here or the dialog is declined; after a system request,
    * onRequestPermissionsResult clears them.
    */
   private void setSoundWithPermission(int type, int index) {
      this.pendingType = type;
      this.pendingIndex = index;
      if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         // When the user has declined before, an explanation dialog comes first, and the system
         // request is made only from its OK button.
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                  // The negative button and any other button drop the pending request; only the
                  // positive button asks for the permission.
                  case DialogInterface.BUTTON_NEGATIVE:
                     Radio180383.this.pendingType = -1;
                     Radio180383.this.pendingIndex = -1;
                     return;
                  case DialogInterface.BUTTON_POSITIVE:
                     // pendingType still equals type here, so it serves as the request code.
                     ActivityCompat.requestPermissions(Radio180383.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio180383.this.pendingType);
                     return;
                  default:
                     Radio180383.this.pendingType = -1;
                     Radio180383.this.pendingIndex = -1;
                     return;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Radio180383.this.pendingType = -1;
                  Radio180383.this.pendingIndex = -1;
               }
            });
         } else {
            // No explanation needed: the system permission dialog is shown directly, and the
            // answer arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
         }
      } else {
         // Permission already held, so the sound is set now. Menu type 3 is the alarm, whose sound
         // type is 4; getSoundName would reject 3.
         switch(type) {
         case 1:
            this.setAsSound(index, 1);
            break;
         case 2:
            this.setAsSound(index, 2);
            break;
         case 3:
            this.setAsSound(index, 4);
         }

         this.pendingType = -1;
         this.pendingIndex = -1;
      }

   }

   /**
    * Asks the playlist manager service to load the saved playlist file, passing maxAge in
    * milliseconds. PlaylistManagerReceiver reacts to PLAYLIST_LOADED by adopting the playlist and
    * to PLAYLIST_NOT_LOADED by expanding it.
    */
   private void loadPlaylist(long maxAge) {
      Intent intent = new Intent("com.mivorio.dev130378.app232694.Radio180383.PlaylistManager.action.LOAD", null, this, Radio180383_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME", "Radio180383_playlist.json");
      intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      this.startService(intent);
   }

   /**
    * Called when a stream stats fetch finishes. Clearing metadataTask and trackItem first marks
    * the fetch as done, so it is neither saved nor restarted; the dialog swap is posted to the
    * handler so it runs on the main thread whichever thread called this.
    */
   private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
      this.metadataTask = null;
      this.trackItem = null;
      if(this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               // The progress dialog (3) is removed rather than dismissed, so a later request
               // builds a fresh one; then the info dialog (2) is shown and filled in
               // onPrepareDialog.
               Radio180383.this.removeDialog(3);
               Radio180383.this.applyTrackInfo(item, stats);
               Radio180383.this.trackInfoScrollY = 0;
               Radio180383.this.showingTrackInfo = true;
               Radio180383.this.showDialog(2);
               // The analytics label depends on whether the stream's URL matches the last one
               // whose fetch failed.
               Analytics.logAction("Radio", "Show Track Info", Radio180383.this.isNewBadHtml(item.url) ? "Valid 7.html" : "Invalid 7.html");
            }
         });
      }

   }

   /**
    * Applies a play order to both the activity's playlist and the service's, which may be
    * different objects, then stores it under PLAYLIST_MODE, which getPlayOrder reads first. commit
    * writes synchronously.
    */
   private void setPlayOrder(Playlist.PlayOrder playOrder, String message) {
      if(this.playlist != null) {
         this.playlist.playOrder = playOrder;
      }

      Playlist servicePlaylist;
      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }

      if(servicePlaylist != null) {
         servicePlaylist.playOrder = playOrder;
      }

      // A null preferences object or editor simply skips persisting; the in-memory order is
      // already set.
      SharedPreferences preferences = this.getPrefs();
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", playOrder.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * Same pattern as setPlayOrder for the repeat mode: service, playlist, then REPEAT_MODE in the
    * shared preferences, with an optional toast. Playlists loaded or expanded through
    * PlaylistManagerReceiver are reset to OFF regardless.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(repeatMode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = repeatMode;
      }

      SharedPreferences preferences = this.getPrefs();
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * Fills the info-dialog fields for a stream. With real stats, the title gets the current song
    * title after a blank line, and the shoutcast block lists status, current and unique listeners,
    * peak, maximum and bitrate, one per line. A null stats, or the very object
    * ListenerStats.empty() returns, leaves the plain title and an empty block. Artist, album and
    * year are blanked on both paths.
    */
   private void applyTrackInfo(AudioItem item, ListenerStats stats) {
      String shoutcastText;
      if(stats != null && stats != ListenerStats.empty()) {
         String lineSeparator = System.getProperty("line.separator");
         // Example: title Jazz FM and song title Tune give Jazz FM, an empty line, then Tune; an
         // empty song title leaves just Jazz FM.
         this.trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + stats.getSongTitle() : item.title;
         shoutcastText = new StringBuilder()
               .append(this.getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
               .append(this.getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)).append(lineSeparator)
               .append(this.getString(R.string.metadata_peak_listeners, stats.peakListeners)).append(lineSeparator)
               .append(this.getString(R.string.metadata_max_listeners, stats.maxListeners)).append(lineSeparator)
               .append(this.getString(R.string.metadata_bitrate, stats.bitrate)).toString();
      } else {
         this.trackInfoTitle = item.title;
         shoutcastText = "";
      }

      this.trackInfoShoutcast = shoutcastText;
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = item.description;
   }

   /**
    * One listener serves both buttons and tells them apart by which; the cancel listener covers
    * back presses and outside taps, which press no button.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Shows the pause button only when playing is true and the service holds this playlist, and the
    * play button otherwise. Each button is looked up on first use and skipped when the layout
    * lacks it.
    */
   private void updatePlayButtons(boolean playing) {
      boolean showPause;
      if(playing && this.isPlayingThisPlaylist()) {
         showPause = true;
      } else {
         showPause = false;
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * True only when the cache service is bound and a file with that name exists at the path the
    * service reports; a null or empty name counts as absent.
    */
   private boolean isCachedFilePresent(String fileName) {
      return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
   }

   /**
    * True when url is non-null and differs from the last URL whose stats fetch failed, so a failed
    * stream is fetched again only after some other stream has failed. A null url gives false.
    */
   private boolean isNewBadHtml(String url) {
      boolean isNew;
      if(url != null && !url.equals(this.lastBadHtml)) {
         isNew = true;
      } else {
         isNew = false;
      }

      return isNew;
   }

   /**
    * Used when the app cannot change system settings. It records the pending request and offers to
    * open the system write-settings screen for this package; onActivityResult with request code 50
    * resumes the request through setSoundWithPermission if access was then granted.
    */
   private void requestSoundPermission(int type, int index) {
      this.pendingType = type;
      this.pendingIndex = index;
      this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case DialogInterface.BUTTON_NEGATIVE:
               Radio180383.this.pendingType = -1;
               Radio180383.this.pendingIndex = -1;
               return;
            // OK keeps the pending request alive across the settings screen; every other outcome
            // drops it.
            case DialogInterface.BUTTON_POSITIVE:
               Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               intent.setData(Uri.parse("package:com.mivorio.dev130378.app232694"));
               Radio180383.this.startActivityForResult(intent, 50);
               return;
            default:
               Radio180383.this.pendingType = -1;
               Radio180383.this.pendingIndex = -1;
               return;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Radio180383.this.pendingType = -1;
            Radio180383.this.pendingIndex = -1;
         }
      });
   }

   /**
    * Hands newPlaylist to the audio service while keeping the service's current track. If the
    * service holds some other list that neither matches this playlist nor isSameAs newPlaylist, it
    * returns and the service is untouched. Otherwise the current index carries over: the service
    * playlist's index when it still points at the service's current item, else a lookup of that
    * item in newPlaylist, first by item and then by URL.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
      if(this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.ensureLoadedStatic();
            if(!servicePlaylist.matches((Object)this.playlist)) {
               if(!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }

               int index = servicePlaylist.getCurrentIndex();
               // Example: the service index is 4, but its item at 4 is no longer the current item;
               // the current item is found in newPlaylist at 6, so 6 becomes current. If it is not
               // found, -1 fails isValidIndex and newPlaylist keeps its own index.
               if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if(currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if(index == -1) {
                        index = newPlaylist.indexOf(currentItem.url);
                     }
                  } else {
                     index = -1;
                  }
               }

               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The new playlist takes over the service's playback state before the service is given
            // it.
            newPlaylist.playerState = this.audioService.getPlaybackState();
         }

         this.audioService.setPlaylist(newPlaylist);
         this.audioService.playerType = 3;
      }
   }

   /**
    * Reuses one Toast, so a quick series of messages replaces the text instead of queuing toasts;
    * null or empty messages show nothing.
    */
   private void showToast(String message) {
      if(message != null && message.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }

   }

   /**
    * Tints the play, pause and stop buttons and the title and time text. A color of -1 means none
    * was given, so the text color of the toolbar theme is used; if that theme attribute does not
    * resolve, the previous colorPrimary stays. colorAccent is derived from the theme's secondary
    * color and falls back to colorPrimary.
    */
   private void applyTheme(int color) {
      int themeRes;
      if(color == -1) {
         themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if(themeRes != 0) {
            color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
            this.colorPrimary = color;
         }
      } else {
         this.colorPrimary = color;
      }

      this.colorAccent = this.colorPrimary;
      themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if(themeRes != 0) {
         this.colorAccent = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), this.colorPrimary);
      }

      ImageView imageView = (ImageView)this.findViewById(R.id.play);
      if(imageView != null) {
         imageView.setColorFilter(this.colorPrimary, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)this.findViewById(R.id.pause);
      if(imageView != null) {
         imageView.setColorFilter(this.colorPrimary, PorterDuff.Mode.SRC_IN);
      }

      TextView titleView = (TextView)this.findViewById(R.id.track_title);
      if(titleView != null) {
         titleView.setTextColor(this.colorPrimary);
      }

      TextView timeView = (TextView)this.findViewById(R.id.time_current);
      if(timeView != null) {
         timeView.setTextColor(this.colorPrimary);
      }

      imageView = (ImageView)this.findViewById(R.id.stop);
      if(imageView != null) {
         imageView.setColorFilter(this.colorPrimary, PorterDuff.Mode.SRC_IN);
      }

   }

   /**
    * Checks run in order: external storage must be mounted, a playlist must exist, the index must
    * hold an item, the item must not be a live stream, and a ringtone (sound type 1) needs a
    * device with a phone. Only then is SetRingtoneService started with the item, the playlist
    * folder and the sound type; each failure shows a long toast naming the problem.
    */
   private void setAsSound(int index, int soundType) {
      if("mounted".equals(Environment.getExternalStorageState())) {
         if(this.playlist != null) {
            AudioItem item;
            if(this.playlist.isValidIndex(index)) {
               item = this.playlist.getItem(index);
            } else {
               item = null;
            }

            if(item != null) {
               if(item.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundName(soundType)), Toast.LENGTH_LONG).show();
               } else if(!this.hasPhone() && soundType == 1) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.mivorio.dev130378.app232694.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.mivorio.dev130378.app232694.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  intent.putExtra("com.mivorio.dev130378.app232694.SetRingtoneService.RINGTONE_TYPE", soundType);
                  this.startService(intent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundName(soundType)), Toast.LENGTH_LONG).show();
      }

   }

   /**
    * Writes the time text, looking the view up on first use; a missing view is ignored.
    */
   private void setTimeText(String text) {
      if(this.timeCurrentView == null) {
         this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.timeCurrentView != null) {
         this.timeCurrentView.setText(text);
      }

   }

   /**
    * Plays the track at index. The playlist cursor moves first, and the item is read from the
    * adapter, so index must be valid there. The service then receives this playlist and a play
    * intent carrying TRACK_INDEX; nothing is sent when the adapter has no item at index or the
    * service is not bound.
    */
   private void playTrack(int index) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.recycler.getAdapter();
      AudioItem item;
      if(adapter != null) {
         item = (AudioItem)adapter.getItem(index);
      } else {
         item = null;
      }

      if(item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.playerType = 3;
         this.audioService.setAutoResume(false);
         // startService keeps the service running on its own, apart from the binding; the bind
         // below, when needed, lets the activity read the service's state.
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.mivorio.dev130378.app232694.extra.TRACK_INDEX", index);
         this.startService(intent);
         // Clearing the cached title view makes updateNowPlaying rewrite the title, since it sets
         // the title only when that field is null.
         this.trackTitleView = null;
         // An unbound service is bound now, and onServiceConnected will call updateNowPlaying; a
         // bound one is asked directly.
         if(!this.serviceBound) {
            this.bindRequested = true;
            this.bindService(intent, this.playbackConnection, 1);
         } else {
            this.updateNowPlaying();
         }
      }

   }

   /**
    * Also records the text in statusText, which onSaveInstanceState stores and the Stopped and
    * now-playing handling compare against.
    */
   private void setTitleText(String text) {
      this.statusText = text;
      if(this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.trackTitleView != null) {
         this.trackTitleView.setText(text);
      }

   }

   /**
    * Maps a sound type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound. Any
    * other value, 3 included, throws IllegalArgumentException, so callers must translate menu type
    * 3 to 4 first.
    */
   private String getSoundName(int soundType) {
      int nameRes;
      switch(soundType) {
      case 1:
         nameRes = R.string.ringtone;
         break;
      case 2:
         nameRes = R.string.notification_sound;
         break;
      case 3:
      default:
         throw new IllegalArgumentException("Invalid type: " + soundType);
      case 4:
         nameRes = R.string.alarm_sound;
      }

      return this.getString(nameRes);
   }

   /**
    * Gives the lower-cased activity type with an _event suffix, that is radio_event.
    */
   private static String getEventName() {
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * Requests a full rebuild of the playlist from the resource arrays. A playlist carrying only
    * name, source, play order, repeat OFF and this class's name as id becomes the manager's
    * current playlist, then the EXPAND intent names the four resource arrays and the file to save
    * into afterwards. The refresh animation runs until PlaylistManagerReceiver sees
    * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.mivorio.dev130378.app232694.Radio180383.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio180383_PlaylistManager.class);
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.name = "Radio180383/radio_playlist_232694_130378_180383";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.playOrder = this.getPlayOrder();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.id = this.getClass().getName();
      Radio180383_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILES_RES_ID", R.array.Radio180383_track_files);
      intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio180383_track_titles);
      intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio180383_track_descriptions);
      intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio180383_track_types);
      intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME", "Radio180383_playlist.json");
      intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.startRefreshAnimation();
   }

   /**
    * Points the list at the current playlist, creating the adapter the first time and swapping the
    * playlist in afterwards, then scrolls to the row stored by savePosition. With the service
    * bound, a pending auto-play runs only if the service is stopped, or paused on a different
    * playlist, so ongoing playback is not interrupted.
    */
   private void refreshList() {
      if(this.recycler == null) {
         return;
      }

      if(this.recycler.getAdapter() == null) {
         this.recycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio180383));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter)this.recycler.getAdapter();
         if(adapter != null) {
            adapter.setPlaylist(this.playlist);
         }
      }

      // getPreferences(0) is this activity's private file, separate from getPrefs; savePosition
      // writes listIndex there.
      SharedPreferences preferences = this.getPreferences(0);
      if(preferences != null) {
         int listIndex = preferences.getInt("listIndex", 0);
         if(this.layoutManager != null) {
            this.layoutManager.scrollToPosition(listIndex);
         }
      }

      if(this.playlist != null && this.audioService != null) {
         if(this.autoPlayTrack >= 0) {
            boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
            // && binds tighter than ||: stopped, or paused on another list. Example: autoPlayTrack
            // 2 while the service is paused on this same playlist plays nothing, yet the request
            // is still consumed.
            if(this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
               this.playTrack(this.autoPlayTrack);
            }

            this.autoPlayTrack = -1;
         } else {
            if(!this.playFirstPending) {
               return;
            }

            boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
               this.playTrack(0);
            }
         }

         // Reached only with the service bound, so a request made before binding survives for
         // onServiceConnected.
         this.playFirstPending = false;
      }

   }

   /**
    * A named preferences file, separate from the activity's own getPreferences(0) file; it holds
    * PLAYLIST_MODE and REPEAT_MODE.
    */
   private SharedPreferences getPrefs() {
      return this.getSharedPreferences("com.mivorio.dev130378.app232694.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * The saved PLAYLIST_MODE is used first, then the playlist's or the service's order, and
    * SEQUENTIAL when none is known.
    */
   private Playlist.PlayOrder getPlayOrder() {
      // valueOf throws IllegalArgumentException if the stored name is not a PlayOrder constant.
      Playlist.PlayOrder playOrder = null;
      SharedPreferences preferences = this.getPrefs();
      if(preferences != null) {
         String savedOrder = preferences.getString("PLAYLIST_MODE", null);
         if(savedOrder != null) {
            playOrder = Playlist.PlayOrder.valueOf(savedOrder);
         }
      }

      if(playOrder == null) {
         // Without a saved choice, the playlist's own order wins over the service's.
         if(this.playlist != null) {
            return this.playlist.playOrder;
         }

         if(this.audioService != null) {
            return this.audioService.getPlayOrder();
         }

         playOrder = Playlist.PlayOrder.SEQUENTIAL;
      }

      return playOrder;
   }

   /**
    * Stores the first fully visible row, or 0 when no row is fully visible (-1), plus the
    * playlist's state and current index, in this activity's own preferences; refreshList scrolls
    * back to listIndex.
    */
   private void savePosition() {
      if(this.layoutManager != null) {
         int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(firstVisible == -1) {
            firstVisible = 0;
         }

         SharedPreferences preferences = this.getPreferences(0);
         if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
               editor.putInt("listIndex", firstVisible);
               if(this.playlist != null) {
                  editor.putString("playerState", this.playlist.playerState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }

   }

   /**
    * True only when the service is bound and holds a playlist that isSameAs this one; it gates the
    * now-playing display and every AudioServiceReceiver update.
    */
   private boolean isPlayingThisPlaylist() {
      boolean playing;
      if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())) {
         playing = true;
      } else {
         playing = false;
      }

      return playing;
   }

   /**
    * Needs the time view to be known; the view is made visible again so a stop during the
    * invisible phase does not leave it hidden.
    */
   private void stopBlinking() {
      if(this.blinkTimer != null && this.timeCurrentView != null) {
         this.blinkTimer.stop();
         this.timeCurrentView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * On API 23 and later, changing system sounds needs the user-granted write-settings access that
    * Settings.System.canWrite reports; earlier versions have no runtime grant, so true is
    * returned.
    */
   private boolean canWriteSettings() {
      boolean canWrite;
      if(Build.VERSION.SDK_INT >= 23) {
         canWrite = Settings.System.canWrite(this);
      } else {
         canWrite = true;
      }

      return canWrite;
   }

   /**
    * A device counts as having a phone unless the telephony service reports PHONE_TYPE_NONE; a
    * missing TelephonyManager is treated as a phone.
    */
   private boolean hasPhone() {
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Expands the refresh action view if the menu item exists; otherwise records the request in
    * progressRequested for onCreateOptionsMenu to replay.
    */
   private void startRefreshAnimation() {
      boolean pending = true;
      if(this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
         pending = false;
      }

      this.progressRequested = pending;
   }

   /**
    * Puts the seek bar and time back at zero; the Stopped broadcast uses it.
    */
   private void resetProgress() {
      if(this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      if(this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setTimeText("0:00");
   }

   /**
    * Also clears any request not yet applied, so a recreated menu does not restart the animation.
    */
   private void stopRefreshAnimation() {
      if(this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
      }

      this.progressRequested = false;
   }

   /**
    * Refreshes the controls from the service, only for this playlist. The title is written only
    * when trackTitleView is null: at first show, after playTrack, and after onStop. While playing,
    * the progress loop is started one second out.
    */
   private void updateNowPlaying() {
      if(this.audioService != null && this.isPlayingThisPlaylist()) {
         if(this.audioService.hasTrack()) {
            if(this.trackTitleView == null) {
               this.setTitleText(this.audioService.getNowPlayingText());
            }

            int position = this.audioService.getPosition();
            String timeText;
            // -1 from getPosition means no position, shown as 0:00.
            if(position != -1) {
               timeText = TimeFormatter.format(position);
            } else {
               timeText = "0:00";
            }

            this.setTimeText(timeText);
            if(this.audioService.isPlaying() && this.timeCurrentView != null) {
               this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
            }
         } else {
            this.setTimeText("0:00");
         }

         this.updatePlayButtons(this.audioService.isPlaying());
      }

   }

   /**
    * The manager saves whatever is set as its current playlist, so the field is published first
    * and the SAVE intent sent after.
    */
   private void savePlaylistToFile() {
      Intent intent = new Intent("com.mivorio.dev130378.app232694.Radio180383.PlaylistManager.action.SAVE", null, this, Radio180383_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME", "Radio180383_playlist.json");
      Radio180383_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   private void startBlinking() {
      if(this.blinkTimer != null) {
         this.blinkTimer.start();
      }
   }

   @Override
   public final void onItemClick(int position) {
      // RecyclerView reports -1 (NO_POSITION) for a row no longer in the adapter; such clicks are
      // ignored.
      if(position >= 0) {
         this.playTrack(position);
         getEventName();
         this.getActivityTitleForAnalytics();
         Analytics.trackEvent("Radio", "Play", "Radio180383");
      }

   }

   /**
    * Builds the long-press menu for a row. Each entry's group id names the action (6 info, 1
    * ringtone, 2 notification, 3 alarm, 4 share) and its item id is the row position, which
    * onContextItemSelected reads back. Entries appear only for a valid row and when their flag is
    * on.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position) {
      if(this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getItem(position);
         if(item != null) {
            // Track info is offered only for a real item; a null item still gets a generic header
            // and the sound and share entries.
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // Ringtone also needs a phone, matching the check in setAsSound.
         if(this.ringtoneEnabled && this.hasPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }

   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Radio180383_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Radio";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * Class names of the parent activities, read from a resource array.
    */
   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // 50 is the request code used when opening the write-settings screen. If access is now
      // granted and a request is pending, it continues through setSoundWithPermission, which may
      // still ask for storage permission; otherwise the pending request is dropped.
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.pendingType != -1 && this.pendingIndex != -1) {
               this.setSoundWithPermission(this.pendingType, this.pendingIndex);
            }
         } else {
            this.pendingType = -1;
            this.pendingIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Handles the control-bar buttons. Play, pause and stop go to the service as intents; prev and
    * next go to the service only when it holds this playlist, and otherwise just move this
    * playlist's cursor and redraw the list.
    */
   @Override
   public void onClick(View view) {
      if(view != null) {
         int id = view.getId();
         if(id == R.id.play) {
            if(this.audioService != null) {
               // Play hands this playlist to the service first, so pressing it takes the service
               // over from any other list.
               this.audioService.setPlaylist(this.playlist);
               this.audioService.playerType = 3;
               Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               // Playback starts at the playlist's current index, or 0 when there is no playlist.
               int trackIndex = 0;
               if (this.playlist != null)
                  trackIndex = this.playlist.getCurrentIndex();
               intent.putExtra("com.mivorio.dev130378.app232694.extra.TRACK_INDEX", trackIndex);
               intent.putExtra("com.mivorio.dev130378.app232694.extra.PLAYER_TYPE", 3);
               this.startService(intent);
               getEventName();
               this.getActivityTitleForAnalytics();
               Analytics.trackEvent("Radio", "Play", "Radio180383");
            }
         } else if(id == R.id.pause) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
         } else if(id == R.id.stop) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
         } else if(id == R.id.prev) {
            if(this.isPlayingThisPlaylist()) {
               this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recycler.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.next) {
            if(this.isPlayingThisPlaylist()) {
               this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               // Outside playback, next moves the cursor as a manual advance, the same kind the
               // service would make.
               this.playlist.next(Playlist.Advance.MANUAL);
               RecyclerView.Adapter adapter = this.recycler.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.indicator_shuffle) {
            // Shuffle is toggled from the current play order.
            if(this.getPlayOrder() == Playlist.PlayOrder.SEQUENTIAL) {
               this.setPlayOrder(Playlist.PlayOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if(id == R.id.indicator_repeat) {
            // Each tap moves on from the playlist's current repeat mode.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            if(this.playlist != null && this.playlist.repeatMode != null) {
               repeatMode = this.playlist.repeatMode;
            }
            switch(repeatMode) {
            case OFF:
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               break;
            default:
               break;
            }
         }
      }

   }

   /**
    * Dispatches context-menu choices; the item id is the row position, and -1 goes to the
    * superclass. Group 6 shows the progress dialog, and onPrepareDialog(3) fetches the info.
    * Groups 1 to 3 check write-settings access first, and group 4 shares. The nested switch
    * handles groups 11 to 19: its plain breaks reach the Play analytics event, while break
    * menuGroups skips it, and both paths return true.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      int itemId = menuItem.getItemId();
      if(itemId != -1) {
         int groupId = menuItem.getGroupId();
         if(groupId != 6) {
            // shareIntent stays null when the item or playlist is missing, so nothing is started
            // after the error toast.
            Intent shareIntent = null;
            boolean handled = false;
            menuGroups:
            switch(groupId) {
            case 1:
               if(this.ringtoneEnabled) {
                  // Write-settings access comes first, and setSoundWithPermission then checks
                  // storage permission; without access, the settings screen is offered and
                  // onActivityResult resumes.
                  if(this.canWriteSettings()) {
                     this.setSoundWithPermission(1, itemId);
                     return true;
                  }

                  this.requestSoundPermission(1, itemId);
                  return true;
               }
               break;
            case 2:
               if(this.notificationEnabled) {
                  if(this.canWriteSettings()) {
                     this.setSoundWithPermission(2, itemId);
                     return true;
                  }

                  this.requestSoundPermission(2, itemId);
                  return true;
               }
               break;
            case 3:
               if(this.alarmEnabled) {
                  if(this.canWriteSettings()) {
                     this.setSoundWithPermission(3, itemId);
                     return true;
                  }

                  this.requestSoundPermission(3, itemId);
                  return true;
               }
               break;
            case 4:
               if(this.shareEnabled) {
                  // getItem is given the row position directly; a null item ends in a toast
                  // instead of a share.
                  if(this.playlist != null) {
                     AudioItem item = this.playlist.getItem(itemId);
                     if(item != null) {
                        String description = this.describeItem(item);
                        String shareText = description.length() == 0 ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.fallbackTextRes)) : description;
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if(shareIntent != null) {
                     this.startActivity(shareIntent);
                     return true;
                  }
               }
               break;
            default:
               switch(groupId) {
               case 11:
                  if(this.playlist != null) {
                     AudioItem item = this.playlist.getItem(itemId);
                     // Downloads are offered only for downloadable items that are not live
                     // streams. Two PendingIntents are built: one that replays the item through
                     // AudioService with this playlist's id and manager prefix, and one that
                     // reloads the playlist file. The play intent travels with the download
                     // request, through queueDownload when the cache service is bound or a
                     // DOWNLOAD intent with AUTOPLAY set otherwise.
                     if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so the
                        // system does not treat two of them as the same intent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev130378.app232694.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app232694.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev130378.app232694.extra.PLAYER_TYPE", 3);
                        if(currentPlaylist != null) {
                           playIntent.putExtra("com.mivorio.dev130378.app232694.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev130378.app232694.extra.PLAYLIST_MANAGER_PREFIX", Radio180383_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                           playIntent.putExtra("com.mivorio.dev130378.app232694.extra.TITLE", title);
                        }

                        // The load intent rides inside the play intent so the playlist can be
                        // restored from its file when the play intent fires.
                        Intent loadIntent = Radio180383_PlaylistManager.createLoadIntent(this, "Radio180383_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app232694.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(pendingPlay != null) {
                           if(this.cacheService != null) {
                              this.cacheService.queueDownload(item.url, false, true, pendingPlay);
                              break;
                           }

                           Intent downloadIntent = new Intent("com.mivorio.dev130378.app232694.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                           downloadIntent.putExtra("com.mivorio.dev130378.app232694.extra.FROM_URI", item.url);
                           downloadIntent.putExtra("com.mivorio.dev130378.app232694.extra.AUTOPLAY", true);
                           downloadIntent.putExtra("com.mivorio.dev130378.app232694.extra.AUTOPLAY_INTENT", pendingPlay);
                           this.startService(downloadIntent);
                           break;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                     }
                  }
                  break menuGroups;
               // Download without auto-play: a direct call when the cache service is bound, else a
               // DOWNLOAD intent with AUTOPLAY false.
               case 12:
                  if(this.playlist != null) {
                     AudioItem item = this.playlist.getItem(itemId);
                     if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if(this.cacheService != null) {
                           this.cacheService.download(item.url);
                           return true;
                        }

                        Intent downloadIntent = new Intent("com.mivorio.dev130378.app232694.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev130378.app232694.extra.FROM_URI", item.url);
                        downloadIntent.putExtra("com.mivorio.dev130378.app232694.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                     }
                  }
                  break menuGroups;
               case 13:
                  // Cancelling a download needs the bound cache service; there is no intent
                  // fallback.
                  if(this.playlist != null && this.cacheService != null) {
                     AudioItem item = this.playlist.getItem(itemId);
                     if(item != null) {
                        this.cacheService.cancelDownload(item.url);
                        return true;
                     }
                  }
                  break menuGroups;
               // Groups 14 and 15 both just play the row and then log the Play event.
               case 14:
               case 15:
                  this.playTrack(itemId);
                  break;
               case 16:
                  // Pause and stop act only on the row that is the service's current track of this
                  // playlist; other rows fall through to true with no effect.
                  if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                     this.audioService.playerType = 3;
                     this.audioService.setAutoResume(false);
                     this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                     return true;
                  }
                  break menuGroups;
               case 17:
                  if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                     this.audioService.playerType = 3;
                     this.audioService.setAutoResume(false);
                     this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                     return true;
                  }
                  break menuGroups;
               // Rewinds a row to its start. For the current track of this playlist the service
               // seeks to 0 and the cache position is cleared; any other row only has its cache
               // position cleared, which needs the cache service. The list is redrawn when
               // something changed.
               case 18:
                  if(this.audioService != null && this.playlist != null) {
                     if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if(this.cacheService != null) {
                           this.cacheService.setPlaybackPosition(this.playlist.getItemUri(itemId), 0);
                        }

                        handled = true;
                     } else if(this.cacheService != null) {
                        this.cacheService.setPlaybackPosition(this.playlist.getItemUri(itemId), 0);
                        handled = true;
                     }

                     if(handled) {
                        RecyclerView.Adapter adapter = this.recycler.getAdapter();
                        if(adapter != null) {
                           adapter.notifyDataSetChanged();
                           return true;
                        }
                     }
                  }
                  break menuGroups;
               // Deletes the cached copy, through the bound cache service or a DELETE intent.
               case 19:
                  if(this.playlist != null) {
                     AudioItem item = this.playlist.getItem(itemId);
                     if(item != null) {
                        if(this.cacheService != null) {
                           this.cacheService.deleteItem(item.url);
                           return true;
                        }

                        Intent deleteIntent = new Intent("com.mivorio.dev130378.app232694.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev130378.app232694.extra.FROM_URI", item.url);
                        this.startService(deleteIntent);
                        return true;
                     }
                  }
                  break menuGroups;
               default:
                  return super.onContextItemSelected(menuItem);
               }

               getEventName();
               this.getActivityTitleForAnalytics();
               Analytics.trackEvent("Radio", "Play", "Radio180383");
               return true;
            }
         } else if(this.playlist != null) {
            AudioItem item = this.playlist.getItem(itemId);
            // Group 6: the item is remembered and the progress dialog shown; onPrepareDialog(3)
            // starts the fetch for it.
            if(item != null) {
               item.type.isLiveStream();
               this.trackItem = item;
               this.showDialog(3);
            }
         }

         return true;
      } else {
         return super.onContextItemSelected(menuItem);
      }
   }

   /**
    * Sets up the controls and the list, restores dialog and refresh state from savedInstanceState,
    * then gets the playlist. It is built now from resource arrays when it cannot be expanded;
    * otherwise it is requested from the playlist manager, unless the manager is already loading or
    * expanding.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Radio180383_activity_title);
      // The control bar is a ViewStub filled with the radio layout; View.NO_ID (-1) as inflated id
      // leaves the inflated root with its own id.
      ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
      if(controlsStub != null) {
         controlsStub.setLayoutResource(R.layout.radio_controls);
         controlsStub.setInflatedId(-1);
         if(controlsStub.inflate() == null) {
            controlsStub.setVisibility(View.GONE);
         }
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      if(this.stopButton == null) {
         this.stopButton = (ImageButton)this.findViewById(R.id.stop);
      }

      if(this.stopButton != null) {
         this.stopButton.setOnClickListener(this);
      }

      // recycler is used without null checks from here on, so the layout must contain
      // R.id.recycler.
      this.recycler = (RecyclerView)this.findViewById(R.id.recycler);
      this.recycler.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recycler.setLayoutManager(this.layoutManager);
      boolean restoringTrackInfo;
      if(savedInstanceState != null) {
         // A pending fetch saved as GettingTrackInfo also counts as restoring track info, which
         // changes the max age passed to loadPlaylist below.
         restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = restoringTrackInfo;
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.trackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if(this.trackItem != null) {
            restoringTrackInfo = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if(this.statusText != null) {
            this.setTitleText(this.statusText);
         }

         // These three flags restore refresh-menu state, so a recreated menu keeps or drops the
         // refresh action and its animation as before.
         this.progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         restoringTrackInfo = false;
      }

      Intent intent = this.getIntent();
      if(intent != null && savedInstanceState == null) {
         // Launch extras are read only on a fresh start; a recreated activity has already used
         // them.
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      this.playFirstPending = false;
      // When the manager is idle, this instance decides how the playlist is obtained.
      if(!Radio180383_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio180383_track_types, R.array.Radio180383_track_files);
         if(this.playlistExpandable) {
            this.needRefreshAction = true;
            // A recreated activity that was showing or fetching track info passes 0; otherwise the
            // saved playlist may be up to 86400000 ms (24 × 60 × 60 × 1000, one day) old.
            this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
         } else {
            // Not expandable: the playlist is built synchronously from the four resource arrays,
            // with the stored play order and repeat OFF, and shown at once.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.name = "Radio180383/radio_playlist_232694_130378_180383";
            Playlist.PlaylistExpander loaded = builder.loadTracks(this, R.array.Radio180383_track_files, R.array.Radio180383_track_titles, R.array.Radio180383_track_descriptions, R.array.Radio180383_track_types);
            loaded.source = Playlist.PlaylistSource.AUTOMATIC;
            loaded.playOrder = this.getPlayOrder();
            loaded.repeatMode = Playlist.RepeatMode.OFF;
            loaded.id = this.getClass().getName();
            this.playlist = loaded.build();
            this.refreshList();
         }
      } else {
         // The manager is already busy, so no new request is sent, and this instance waits for the
         // manager's broadcasts. A fresh start still works out whether the refresh action is
         // needed, and a running expansion shows the animation.
         if(savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio180383_track_types, R.array.Radio180383_track_files);
            this.needRefreshAction = this.playlistExpandable;
         }

         if(Radio180383_PlaylistManager.isExpanding(this)) {
            this.startRefreshAnimation();
         }
      }

      // Hardware volume keys adjust the music stream (AudioManager.STREAM_MUSIC is 3) while this
      // screen is in front.
      this.setVolumeControlStream(3);
      AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
      if(display != null) {
         this.rotation = display.getRotation();
      }

      // -1 makes applyTheme take the color from the toolbar theme until onToolbarSwatchReady
      // supplies one.
      this.applyTheme(-1);
   }

   /**
    * Managed dialogs: Android calls this once per id until removeDialog, and onPrepareDialog
    * before every show. Id 2 is the info dialog, whose view is kept in trackInfoView; id 3 is the
    * progress dialog.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      switch(id) {
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         // Both OK and cancel clear showingTrackInfo, so the dialog is not re-shown or saved as
         // open.
         return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               Radio180383.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               Radio180383.this.showingTrackInfo = false;
            }
         }).create();
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         progressDialog.setMessage(this.getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         // Cancelling the progress dialog cancels the fetch, forgets trackItem and removes the
         // dialog so it is rebuilt next time; without a running task, nothing is cleared.
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               if(Radio180383.this.metadataTask != null) {
                  Radio180383.this.metadataTask.cancel(true);
                  Radio180383.this.metadataTask = null;
                  Radio180383.this.trackItem = null;
                  Radio180383.this.removeDialog(3);
               }
            }
         });
         return progressDialog;
      default:
         return super.onCreateDialog(id);
      }
   }

   /**
    * Drops the share action unless shareAsAction is set, and keeps the refresh action only when
    * needRefreshAction is set. refreshItem is captured here so a refresh requested before the menu
    * existed can start its animation now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = this.getMenuInflater();
      menuInflater.inflate(R.menu.radio_list_options_menu, menu);
      if(this.shareAsAction) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            shareItem.setShowAsAction(2);
            if(shareItem != null) {
               shareItem.setShowAsAction(2);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if(this.needRefreshAction) {
         this.refreshItem = menu.findItem(R.id.refresh);
         if(this.progressRequested) {
            this.startRefreshAnimation();
         }
      } else {
         this.refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menuInflater, menu, true);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   /**
    * Cancels a running info fetch, then drops the item and the service reference before the
    * activity is torn down.
    */
   @Override
   protected void onDestroy() {
      if(this.metadataTask != null) {
         this.metadataTask.cancel(true);
         this.metadataTask = null;
      }

      this.trackItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   /**
    * Options menu. Refresh saves the list position and starts an expansion. Repeat items need a
    * playlist and otherwise fall to the superclass. Shuffle items change the order but leave
    * handled false, so the superclass also sees them.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {
      Playlist.PlayOrder playOrder;
      Playlist.RepeatMode repeatMode;
      boolean handled;
      switch(menuItem.getItemId()) {
      // Shows the no_current_track toast without consulting the playlist.
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;
      case R.id.refresh:
         // The position is saved before expanding, so refreshList can scroll back once the
         // expanded playlist arrives.
         this.savePosition();
         this.expandPlaylist();
         getEventName();
         this.getActivityTitleForAnalytics();
         Analytics.trackEvent("Radio", "Refresh", "Radio180383");
         Analytics.logAction("Radio", "Refresh", null);
         handled = true;
         break;
      case R.id.repeat_mode_all:
         if(this.playlist != null) {
            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            this.setRepeatMode(repeatMode, null);
            handled = true;
            break;
         }

         handled = false;
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            repeatMode = Playlist.RepeatMode.OFF;
            this.setRepeatMode(repeatMode, null);
            handled = true;
            break;
         }

         handled = false;
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            repeatMode = Playlist.RepeatMode.ONE_TRACK;
            this.setRepeatMode(repeatMode, null);
            handled = true;
            break;
         }

         handled = false;
         break;
      // Share text prefers what the service is playing: its now-playing text unless that equals
      // no_track, plus the URL for a web item. Without a service track it describes the playlist's
      // current item.
      case R.id.share:
         String text = "";
         if(this.audioService != null && this.audioService.hasTrack()) {
            String nowPlaying = this.audioService.getNowPlayingText();
            if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
               text = this.getString(R.string.listening_to, nowPlaying);
            }

            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null && currentItem.isWebUrl()) {
               if(text.length() > 0) {
                  text = text + " ";
               }

               text = text + currentItem.url;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            text = this.describeItem(this.playlist.getCurrentItem());
         }

         // With no text from either source, listening_to is filled with AppUtils.getAppName's
         // result.
         String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.fallbackTextRes)) : text;
         Intent shareIntent = new Intent("android.intent.action.SEND");
         shareIntent.setType("text/plain");
         shareIntent.putExtra("android.intent.extra.TEXT", shareText);
         this.startActivity(shareIntent);
         handled = true;
         break;
      case R.id.shuffle_mode_off:
         playOrder = Playlist.PlayOrder.SEQUENTIAL;
         this.setPlayOrder(playOrder, null);
         handled = false;
         break;
      case R.id.shuffle_mode_on:
         playOrder = Playlist.PlayOrder.SHUFFLE;
         this.setPlayOrder(playOrder, null);
         handled = false;
         break;
      // Stop is sent even when the service holds another playlist.
      case R.id.stop:
         if(this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }

         handled = true;
         break;
      default:
         handled = false;
         break;
      }

      if(!handled) {
         if(super.onOptionsItemSelected(menuItem)) {
            return true;
         }

         return false;
      } else {
         return true;
      }
   }

   /**
    * Saves the list position whenever the screen leaves the foreground.
    */
   @Override
   protected void onPause() {
      super.onPause();
      this.savePosition();
      this.retainingInstance = false;
   }

   /**
    * Id 2 fills the info dialog from the trackInfo fields; id 3 starts the fetch for trackItem.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleView != null) {
               // An empty title shows track_has_no_title instead.
               titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }

            // Each of the artist, album, year, shoutcast and description sections shows its
            // heading, divider and text only when its text is non-empty, and hides all three
            // otherwise.
            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(textView != null) {
                  textView.setText(this.trackInfoArtist);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(textView != null) {
                  textView.setText(this.trackInfoAlbum);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(textView != null) {
                  textView.setText(this.trackInfoYear);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(textView != null) {
                  textView.setText(this.trackInfoShoutcast);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(textView != null) {
                  textView.setText(this.trackInfoDescription);
                  textView.setVisibility(View.VISIBLE);
                  // The scroll is posted so it runs after the new text is laid out; the offset is
                  // restored only when a description is shown.
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Radio180383.this.trackInfoScrollY);
                        }
                     });
                  }

                  return;
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }
         }
      } else if(id == 3) {
         // Live streams get listener stats, not file tags. A stream not marked as failed is
         // fetched in the background; a failed one is shown at once with empty stats.
         final AudioItem item = this.trackItem;
         if(item != null) {
            if(item.type.isLiveStream()) {
               if(this.isNewBadHtml(item.url)) {
                  this.trackItem = item;
                  MetadataCallback streamListener = new MetadataCallback() {
                     @Override
                     public void onError(String url, int code) {
                        // a stream whose status page gave nothing is remembered so it is not asked again
                        Radio180383.this.lastBadHtml = item.url;
                     }

                     @Override
                     public void onStatsDownloaded(ListenerStats result) {
                        Radio180383.this.showTrackInfo(item, result);
                     }

                     @Override
                     public void onMetadataLoaded(TrackMetadata metadata) {
                     }
                  };
                  MetadataFetchTask fetchTask = new MetadataFetchTask(streamListener);
                  this.metadataTask = fetchTask;
                  fetchTask.execute(new String[]{item.url});
                  return;
               }

               this.showTrackInfo(item, ListenerStats.empty());
               return;
            }

            this.trackItem = item;
            // Files and assets have their tags read, and this callback replaces the progress
            // dialog with the info dialog.
            MetadataCallback fileListener = new MetadataCallback() {
               @Override
               public void onError(String url, int code) {
               }

               @Override
               public void onStatsDownloaded(ListenerStats result) {
               }

               @Override
               public void onMetadataLoaded(TrackMetadata metadata) {
                  removeDialog(3);
                  trackInfoTitle = item.title;
                  // Tags from the file or asset, blank when it has none.
                  trackInfoArtist = metadata != null ? metadata.artist : "";
                  trackInfoAlbum = metadata != null ? metadata.album : "";
                  trackInfoYear = metadata != null ? metadata.year : "";
                  trackInfoShoutcast = "";
                  trackInfoDescription = item.description;
                  showingTrackInfo = true;
                  showDialog(2);
                  Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
               }
            };
            // Assets are opened by descriptor from the playlist folder, or at the top level when
            // the folder is null or empty. If opening fails, the info is shown without tags or
            // stats.
            if(item.isAsset()) {
               AssetInfoTask assetTask = new AssetInfoTask(fileListener);
               this.metadataTask = assetTask;
               try {
                  String fileName = item.url;
                  String folder = (this.playlist != null) ? this.playlist.folder : null;
                  // Example: folder radio and url a.mp3 give radio/a.mp3.
                  String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                  assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                  return;
               } catch (IOException e) {
                  e.printStackTrace();
                  this.metadataTask = null;
                  this.trackItem = null;
                  if(this.handler != null) {
                     this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                           Radio180383.this.removeDialog(3);
                           Radio180383.this.applyTrackInfo(item, null);
                           Radio180383.this.trackInfoScrollY = 0;
                           Radio180383.this.showingTrackInfo = true;
                           Radio180383.this.showDialog(2);
                        }
                     });
                  }

                  return;
               }
            }

            // Any other item is read by its URL.
            FileInfoTask fileTask = new FileInfoTask(fileListener);
            this.metadataTask = fileTask;
            fileTask.execute(new String[]{item.url});
            return;
         }

         // trackItem is null here, for example after the progress dialog was cancelled, so the
         // progress dialog is dismissed and a toast says the info could not be had.
         if(this.handler != null) {
            this.handler.post(new Radio180383$18(this));
         }

         Analytics.logAction("Radio", "Show Track Info", "Error (AudioItem null)");
      }

   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Request codes 1 to 3 are the menu types sent by setSoundWithPermission, and 3 (alarm) maps to
    * sound type 4. The pending fields are cleared whatever the outcome.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         // An empty grantResults means the request was interrupted, so nothing is set.
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsSound(this.pendingIndex, 1);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsSound(this.pendingIndex, 2);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsSound(this.pendingIndex, 4);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.pendingType = -1;
      this.pendingIndex = -1;
   }

   /**
    * Back from a stop with an expandable playlist: an EXPANDED manager status triggers a new
    * expansion, and SAVED a load that accepts a file up to one day old; other statuses do nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if(this.playlistExpandable) {
         AdHelper.refresh();
         PlaylistStatus status = Radio180383_PlaylistManager.getStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if(status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
         }
      }

   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   /**
    * Records that the instance is being retained across a configuration change; onPause clears the
    * flag.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Stores the state onCreate reads back under the same keys; the dialog scroll offset is
    * captured only while the info dialog is showing.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.trackItem != null) {
         outState.putParcelable("GettingTrackInfo", this.trackItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.progressRequested);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * Binds the audio service once, registers the three local receivers if not already registered,
    * and refreshes the controls. Paired with onStop, this means the receivers act only while the
    * screen is visible.
    */
   @Override
   protected void onStart() {
      super.onStart();
      this.playerPreference = PodcastPreferences.getPlayerPreference(this);
      // bindRequested blocks a second bind while the first is pending; flag 1 is
      // Context.BIND_AUTO_CREATE, which creates the service if needed.
      if(!this.serviceBound && !this.bindRequested) {
         this.bindRequested = true;
         Intent intent = new Intent("com.mivorio.dev130378.app232694.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev130378.app232694.extra.PLAYER_TYPE", 3);
         this.bindService(intent, this.playbackConnection, 1);
      }

      // The null checks make a repeated onStart harmless; onStop unregisters and clears each
      // receiver.
      if(this.audioReceiver == null) {
         IntentFilter audioFilter = new IntentFilter("com.mivorio.dev130378.app232694.broadcast.STATE_CHANGED");
         audioFilter.addAction("com.mivorio.dev130378.app232694.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioFilter.addAction("com.mivorio.dev130378.app232694.broadcast.POSITION_CHANGED");
         audioFilter.addAction("com.mivorio.dev130378.app232694.broadcast.TRACK_CHANGED");
         audioFilter.addAction("com.mivorio.dev130378.app232694.broadcast.ERROR");
         audioFilter.addCategory("android.intent.category.DEFAULT");
         this.audioReceiver = new AudioServiceReceiver();
         if(this.audioReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
         }
      }

      if(this.ringtoneReceiver == null) {
         IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev130378.app232694.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("com.mivorio.dev130378.app232694.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if(this.ringtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
         }
      }

      if(this.managerReceiver == null) {
         IntentFilter managerFilter = new IntentFilter("com.mivorio.dev130378.app232694.Radio180383.PlaylistManager.broadcast.PLAYLIST_LOADED");
         managerFilter.addAction("com.mivorio.dev130378.app232694.Radio180383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         managerFilter.addAction("com.mivorio.dev130378.app232694.Radio180383.PlaylistManager.broadcast.PLAYLIST_SAVED");
         managerFilter.addAction("com.mivorio.dev130378.app232694.Radio180383.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         managerFilter.addAction("com.mivorio.dev130378.app232694.Radio180383.PlaylistManager.broadcast.ERROR");
         managerFilter.addCategory("android.intent.category.DEFAULT");
         this.managerReceiver = new PlaylistManagerReceiver();
         if(this.managerReceiver != null) {
            this.broadcastManager.registerReceiver(this.managerReceiver, managerFilter);
         }
      }

      this.updateNowPlaying();
   }

   /**
    * Undoes onStart. It saves an expandable playlist unless the manager is busy saving or
    * expanding, cancels the cache sync, unbinds, unregisters, and forgets cached views so they are
    * looked up again.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if(this.playlistExpandable && !Radio180383_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylistToFile();
      }

      if(this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      if(this.serviceBound) {
         this.unbindService(this.playbackConnection);
         this.serviceBound = false;
         this.bindRequested = false;
      }

      if(this.audioReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioReceiver);
         this.audioReceiver = null;
      }

      if(this.ringtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if(this.managerReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.managerReceiver);
         this.managerReceiver = null;
      }

      // Clearing the title view makes the next updateNowPlaying rewrite the title.
      this.trackTitleView = null;
      this.seekBar = null;
      this.stopRefreshAnimation();
   }

   /**
    * A background of -1 leaves the control bar color alone; the foreground color, -1 included,
    * goes to applyTheme.
    */
   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
      if(backgroundColor != -1) {
         this.toolbarColor = backgroundColor;
         LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
         if(controls != null) {
            controls.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyTheme(foregroundColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.mivorio.dev130378.app232694.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev130378.app232694.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Applies the playlist manager's results. On load and expand, the old playlist is compared with
    * the service's before the field is replaced, because updateService must reflect whether the
    * service held the previous list, or none.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.mivorio.dev130378.app232694.Radio180383.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            boolean updateService;
            if(Radio180383.this.audioService != null && (Radio180383.this.audioService.getPlaylist() == null || Radio180383.this.audioService.getPlaylist().isSameAs(Radio180383.this.playlist))) {
               updateService = true;
            } else {
               updateService = false;
            }

            // Loaded playlists start with repeat OFF and the stored or current play order.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.PlayOrder playOrder = Radio180383.this.getPlayOrder();
            Playlist loaded = Radio180383_PlaylistManager.getCurrentPlaylist();
            if(loaded != null) {
               Radio180383.this.playlist = loaded;
               Radio180383.this.playlist.repeatMode = repeatMode;
               Radio180383.this.playlist.playOrder = playOrder;
               // After syncing, the list is redrawn and the playlist saved. The service then
               // receives it if it held the old one, and the time blinks when that session is
               // paused.
               Radio180383.this.syncServicePlaylist(Radio180383.this.playlist);
               Radio180383.this.refreshList();
               Radio180383.this.savePlaylistToFile();
               if(updateService) {
                  Radio180383.this.audioService.setPlaylist(Radio180383.this.playlist);
                  Radio180383.this.audioService.playerType = 3;
               }

               Radio180383.this.updateNowPlaying();
               if(Radio180383.this.audioService != null && Radio180383.this.isPlayingThisPlaylist() && Radio180383.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                  Radio180383.this.startBlinking();
               }
            }

         } else if("com.mivorio.dev130378.app232694.Radio180383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist to load, so it is built by expanding.
            Radio180383.this.expandPlaylist();
         } else if("com.mivorio.dev130378.app232694.Radio180383.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean updateService;
            if(Radio180383.this.audioService != null && (Radio180383.this.audioService.getPlaylist() == null || Radio180383.this.audioService.getPlaylist().isSameAs(Radio180383.this.playlist))) {
               updateService = true;
            } else {
               updateService = false;
            }

            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.PlayOrder playOrder = Radio180383.this.getPlayOrder();
            Playlist expanded = Radio180383_PlaylistManager.getCurrentPlaylist();
            if(expanded != null) {
               Radio180383.this.playlist = expanded;
               Radio180383.this.playlist.repeatMode = repeatMode;
               Radio180383.this.playlist.playOrder = playOrder;
               // Unlike a load, no save is sent here, because the expand request already asked for
               // saving afterwards.
               Radio180383.this.syncServicePlaylist(Radio180383.this.playlist);
               Radio180383.this.refreshList();
               if(updateService) {
                  Radio180383.this.audioService.setPlaylist(Radio180383.this.playlist);
                  Radio180383.this.audioService.playerType = 3;
               }
            }

            // The refresh animation stops even when no playlist came back.
            Radio180383.this.stopRefreshAnimation();
         } else if(!"com.mivorio.dev130378.app232694.Radio180383.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev130378.app232694.Radio180383.PlaylistManager.broadcast.ERROR".equals(action)) {
            // Only an ERROR_EXPANDING status stops the animation; save and load errors are
            // ignored. valueOf throws for a status name that is not a PlaylistStatus constant.
            String statusName = intent.getStringExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.STATUS");
            if(statusName != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch(status) {
               case ERROR_SAVING:
               case ERROR_LOADING:
                  break;
               case ERROR_EXPANDING:
                  Radio180383.this.stopRefreshAnimation();
                  return;
               default:
                  return;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Applies audio service broadcasts to the controls, but only while the service holds this
    * playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(Radio180383.this.isPlayingThisPlaylist()) {
            String text;
            if("com.mivorio.dev130378.app232694.broadcast.STATE_CHANGED".equals(action)) {
               text = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.STATE");
               intent.getIntExtra("com.mivorio.dev130378.app232694.extra.PLAYER_TYPE", 0);
               // valueOf throws if the STATE extra is missing or not a PlaybackState name.
               switch(AudioService.PlaybackState.valueOf(text)) {
               // Preparing shows the pause button and the now-playing title and zeroes the time.
               // Stopped resets progress, shows play and blanks the title unless it reads
               // no_track. Playing refreshes everything, and Paused shows play and blinks the
               // time.
               case Preparing:
                  if(Radio180383.this.audioService != null) {
                     Radio180383.this.setTitleText(Radio180383.this.audioService.getNowPlayingText());
                  }

                  Radio180383.this.updatePlayButtons(true);
                  Radio180383.this.stopBlinking();
                  if(Radio180383.this.seekBar != null) {
                     Radio180383.this.seekBar.setProgress(0);
                  }

                  Radio180383.this.setTimeText("0:00");
                  break;
               case Stopped:
                  Radio180383.this.resetProgress();
                  Radio180383.this.updatePlayButtons(false);
                  Radio180383.this.stopBlinking();
                  if(Radio180383.this.statusText != null && !Radio180383.this.statusText.equals(Radio180383.this.getString(R.string.no_track))) {
                     Radio180383.this.setTitleText("");
                  }
                  break;
               case Playing:
                  Radio180383.this.updateNowPlaying();
                  Radio180383.this.updatePlayButtons(true);
                  Radio180383.this.stopBlinking();
                  break;
               case Paused:
                  Radio180383.this.updatePlayButtons(false);
                  Radio180383.this.startBlinking();
                  break;
               default:
                  break;
               }

               // The list is redrawn after every state change so its rows can reflect the new
               // state.
               RecyclerView.Adapter adapter = Radio180383.this.recycler.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if("com.mivorio.dev130378.app232694.broadcast.POSITION_CHANGED".equals(action)) {
               // A missing position extra counts as 0.
               if(Radio180383.this.seekBar != null) {
                  int position = intent.getIntExtra("com.mivorio.dev130378.app232694.extra.SEEK_POSITION", 0);
                  Radio180383.this.seekBar.setProgress(position);
                  Radio180383.this.setTimeText(TimeFormatter.format(position));
               } else {
                  int position = intent.getIntExtra("com.mivorio.dev130378.app232694.extra.SEEK_POSITION", 0);
                  Radio180383.this.setTimeText(TimeFormatter.format(position));
               }
            } else if("com.mivorio.dev130378.app232694.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               // Empty text is shown as no_track. Non-empty text is blanked when the service is
               // stopped and the title is not no_track, so the title cleared by a stop stays
               // clear.
               text = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.NOW_PLAYING_TEXT");
               if(text != null && text.length() != 0) {
                  if(Radio180383.this.audioService != null && Radio180383.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio180383.this.statusText != null && !Radio180383.this.statusText.equals(Radio180383.this.getString(R.string.no_track))) {
                     text = "";
                  }
               } else {
                  text = Radio180383.this.getString(R.string.no_track);
               }

               Radio180383.this.setTitleText(text);
            } else if(!"com.mivorio.dev130378.app232694.broadcast.TRACK_CHANGED".equals(action)) {
               if("com.mivorio.dev130378.app232694.broadcast.ERROR".equals(action)) {
                  text = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.ERROR_MESSAGE");
                  if(text != null) {
                     Radio180383.this.setTitleText(text);
                  }
               }
            }
         }

      }
   }

   /**
    * Reconciles the cache service's record for each playlist item with the files on disk and with
    * playback, then redraws the list if any record changed. The loops stop early when the task is
    * cancelled.
    */
   final class CacheSyncTask extends AsyncTask {
      Radio180383 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist currentPlaylist = this.activity.playlist;
         boolean changed = false;
         if(currentPlaylist != null && this.activity.cacheService != null) {
            // The first flag, from NetworkChecker.isWifi(), must be true for a cached file to
            // count as present; the second, from isDownloadAllowed(), lets queued downloads start.
            boolean storageMounted = NetworkChecker.isWifi();
            boolean networkAvailable = NetworkChecker.isDownloadAllowed();
            if(this.activity.audioService != null) {
               boolean playingThisPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
               // The current item comes from the service only when it holds this playlist;
               // otherwise AudioItem.empty() is the item each row is compared with.
               AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = this.activity.playlist.size();
               changed = false;
               for(int i = 0; i < count && !this.isCancelled(); i++) {
                  AudioItem item = this.activity.playlist.getItem(i);
                  if(item != null) {
                     String uri = item.url;
                     boolean isCurrent = item.isSameTrack(currentItem);
                     if(this.activity.cacheService.isTracked(uri)) {
                        CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                        // A record flagged cached whose file is gone loses the flag. A DOWNLOADED
                        // record without the flag gains it if the file exists, or drops back to
                        // NONE if not.
                        if(cacheItem.cached) {
                           if(!(storageMounted && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                              this.activity.cacheService.setItemFlag(uri, false);
                              changed = true;
                           }
                        } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if(storageMounted && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                              this.activity.cacheService.setItemFlag(uri, true);
                           } else {
                              this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           }

                           changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // Queued items start downloading when allowed. A record still marked
                        // PLAYING or STREAMING for a row that is not the current track of this
                        // playlist is set to STOPPED.
                        if(networkAvailable && state == CacheItem.CacheState.QUEUED) {
                           if(item.isDownloadable() && !item.type.isLiveStream()) {
                              this.activity.cacheService.download(item.url);
                           }
                        } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                           this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current track's record follows the service: STREAMING or PLAYING while
                     // playing, PAUSED when paused, and left as it is in any other state.
                     if(playingThisPlaylist && isCurrent) {
                        AudioCacheService service;
                        CacheItem.CacheState newState;
                        if(this.activity.audioService.isPlaying()) {
                           if(this.activity.audioService.isStreaming()) {
                              service = this.activity.cacheService;
                              newState = CacheItem.CacheState.STREAMING;
                           } else {
                              service = this.activity.cacheService;
                              newState = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           if(!this.activity.audioService.isPaused()) {
                              continue;
                           }

                           service = this.activity.cacheService;
                           newState = CacheItem.CacheState.PAUSED;
                        }

                        service.setItemStatus(uri, newState);
                        changed = true;
                     }
                  }
               }
            } else {
               // Without a bound audio service, only the cached flags are reconciled.
               int count = this.activity.playlist.size();
               changed = false;
               for(int i = 0; i < count && !this.isCancelled(); i++) {
                  AudioItem item = this.activity.playlist.getItem(i);
                  if(item != null) {
                     String uri = item.url;
                     if(this.activity.cacheService.isTracked(uri)) {
                        CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                        if(cacheItem.cached) {
                           if(storageMounted && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                              continue;
                           }

                           this.activity.cacheService.setItemFlag(uri, false);
                        } else {
                           if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }

                           if(storageMounted && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                              this.activity.cacheService.setItemFlag(uri, true);
                           } else {
                              this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           }
                        }

                        changed = true;
                     }
                  }
               }
            }
         } else if(this.activity.playlist != null) {
            AudioCacheService service = this.activity.cacheService;
         }

         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled() {
      }

      /**
       * Redraws only when the task was not cancelled and something changed.
       */
      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean)result;
         if(!this.isCancelled() && changed && this.activity.recycler != null) {
            RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }
}
