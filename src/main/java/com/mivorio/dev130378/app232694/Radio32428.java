/*
 * Shows a fixed radio playlist in a RecyclerView, drives playback through a bound AudioService,
 * and offers per-track actions such as sharing, track info and setting a ringtone. The playlist is
 * either built at once from resource arrays or, when expandable, loaded and expanded by
 * Radio32428_PlaylistManager; its results come back as local broadcasts that replace the playlist
 * field, reconcile it with the service and refresh the adapter. User commands become service
 * intents, and the service's state, position and title broadcasts then drive the title, time
 * display, blinking and play/pause buttons. onStart binds the service and registers the receivers
 * and onStop undoes both, so UI updates flow only while the activity is started. The requestCode
 * and itemIndex fields carry one pending ringtone request across permission prompts and the system
 * write-settings screen.
 */
package com.mivorio.dev130378.app232694;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
 * Handles the play, pause and stop button clicks itself, plus the adapter's row clicks and per-row
 * context-menu requests, so one instance is the listener for all of them.
 */
public class Radio32428
extends MivorioActivity
implements View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ItemContextMenuListener
{
	//request codes for permission requests
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	/**
	 * Each code also picks the RingtoneManager type in requestWriteStorage and
	 * onRequestPermissionsResult, so the three values must stay distinct.
	 */
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;

	//dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Managed-dialog ids passed to showDialog; for this one onPrepareDialog starts the metadata
	 * fetch, and DIALOG_TRACK_INFO then shows its result.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean defaultFlag = true;
		
	/**
	 * -1 means the accent color has not been resolved yet; onCreate fills it from AppUtils, and
	 * the share fallback passes it to AppUtils.getAppName.
	 */
	int accentColor = -1;
	
	/**
	 * The pending ringtone-type request (one of the PERMISSION_REQUEST_ codes) and the playlist
	 * index it targets; -1 in either means none. They are stored before any permission prompt
	 * because the later callbacks receive only a code, not the index, and they are reset once the
	 * request is finished or declined.
	 */
	private int requestCode = -1;
	private int itemIndex = -1;
	
	/**
	 * Filled in by playbackConnection when the bind completes and set to null in onDestroy;
	 * callers check it before use.
	 */
	private AudioService audioService;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerPreference streamMode = PlayerPreference.STREAM;
	
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * One Toast reused by showToast, so a new message replaces the shown text instead of queueing
	 * a second toast.
	 */
	private Toast toast = null; 
	/**
	 * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills its child views and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	
	/**
	 * Icon and text color for the control bar and the base for selectedColor; applyThemeColor
	 * replaces both.
	 */
	private int textColor = -536870913;
	private int selectedColor = -536870913;
	
	//options menu options
	private boolean ringtoneAllowed = false;
	/**
	 * These flags decide both which entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them; with the values set here only share, plus track info for
	 * a real item, is offered. shareVisible separately keeps or removes the share action in the
	 * options menu.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	
	//Broadcast stuff
	private AudioServiceReceiver audioReceiver;

	/**
	 * Created while the activity is constructed on the main thread, so it posts to the main
	 * looper; the track-info paths use it to reach the UI thread for dialogs and toasts.
	 */
	private final Handler uiHandler = new Handler();
	
	//Analytics
	private static String getEventName()
	{
		// Evaluates to "radio_event": "Radio".toLowerCase() gives "radio" and the suffix is
		// appended.
		return "Radio".toLowerCase()+"_event";
	}
	@Override protected String getActivityTypeForAnalytics() { return "Radio"; }
	@Override protected String getActivityTitleForAnalytics() { return getString(R.string.Radio32428_activity_title); }
	
	//flashtimer stuff
	private boolean blinkState = false;
	/**
	 * Each run flips timeView between visible and invisible, starting with invisible because
	 * blinkState begins false; callers that stop the blinker set the view visible again so it is
	 * not left hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeView != null)
			{
				timeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	//feature switches of this player type
	private static boolean usesArtwork() { return false; }
	private static boolean usesTimeDisplay() { return true; }
	private static boolean usesTitleDisplay() { return true; }
	private static boolean usesCache() { return false; }
	private static Playlist.RepeatMode getDefaultRepeatMode() { return Playlist.RepeatMode.OFF; }
	
	/**
	 * Builds the share text for one item. With a title, any non-empty album, artist and year
	 * follow in parentheses in that order, e.g. title "Song", no album, artist "Band", year "1999"
	 * gives "Song (Band, 1999)"; a web URL is then appended after a space. Without a title the URL
	 * alone is used. The result is always passed through the listening_to format string.
	 */
	private String describeItem(AudioItem item)
	{
		String itemText = "";
		if (item != null)
		{
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				String trackAlbum = item.album;
				String trackArtist = item.artist;
				String trackYear = item.year;
				boolean haveAlbum = (trackAlbum != null && trackAlbum.length() > 0);
				boolean haveArtist = (trackArtist != null && trackArtist.length() > 0);
				boolean haveYear = (trackYear != null && trackYear.length() > 0);
				if (haveAlbum || haveArtist || haveYear)
				{
					trackTitle += " (";
					if (haveAlbum)
					{
						trackTitle += trackAlbum;
						if (haveArtist)
							trackTitle += ", " + trackArtist;
						if (haveYear)
							trackTitle += ", " + trackYear;
					}
					else if (haveArtist)
					{
						trackTitle += trackArtist;
						if (haveYear)
							trackTitle += ", " + trackYear;
					}
					else if (haveYear)
					{
						trackTitle += trackYear;
					}
					trackTitle += ")";
				}
				itemText = trackTitle;
				// The URL is appended only on the titled path; the untitled branch below already
				// uses the URL as the whole text.
				if (item.isWebUrl())
				{
					if (itemText.length() > 0)
						itemText += " ";
					itemText += item.url;
				}
			}
			else
			{
				String url = item.url;
				if (url != null && url.length() > 0)
					itemText = item.url;
			}
		}
		String viewing = getString(R.string.listening_to, itemText);
		return viewing;
	}
	
	/**
	 * Stores the request, then checks WRITE_EXTERNAL_STORAGE. When it is missing, either a
	 * rationale dialog or the system prompt is shown and the method returns with the request still
	 * stored, so onRequestPermissionsResult can finish it with itemIndex. When it is already
	 * granted, the matching setAsRingtone call runs at once and the pending state is cleared.
	 */
	private void requestWriteStorage(int requestedCode, int selectedIndex) {
    	requestCode = requestedCode;
    	itemIndex = selectedIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted and must be requested.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Provide additional rationale to the user.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// showConfirmDialog sends both buttons to this listener, so which tells OK
						// (BUTTON_POSITIVE, which asks the system) from Cancel (which drops the
						// pending request).
						switch(which)
						{
						case Dialog.BUTTON_POSITIVE:
				            // Request the permission to write the file
				            ActivityCompat.requestPermissions(Radio32428.this,
				                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				                    requestCode);
				            break;
				        default:
				        	requestCode = -1;
				        	itemIndex = -1;
				        	break;
						}
					}
                }, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						// Dismissing the dialog by back or an outside touch also abandons the
						// request.
						requestCode = -1;
						itemIndex = -1;
					}
               	});
            } else {

	            // Permission has not been granted yet. Request it directly.
	            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                    requestedCode);
            }
            return;
        }
        
        //permission has been granted
        switch(requestedCode)
        {
        // Permission is already held at this point; the code picks the sound type, and the stored
        // fields are reset after the switch.
        case PERMISSION_REQUEST_RINGTONE:
        	setAsRingtone(selectedIndex, RingtoneManager.TYPE_RINGTONE);
        	break;
        case PERMISSION_REQUEST_NOTIFICATION:
			setAsRingtone(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
        	break;
        case PERMISSION_REQUEST_ALARM:
			setAsRingtone(selectedIndex, RingtoneManager.TYPE_ALARM);
			break;
        }
        requestCode = -1;
    	itemIndex = -1;
    }
	
	/**
	 * Used when canWriteSettings() is false. OK opens the system write-settings screen for this
	 * package with request code 50, and onActivityResult resumes with the stored request; Cancel
	 * or dismissal clears it.
	 */
	private void requestSettingsPermission(int requestedCode, int selectedIndex) {
    	requestCode = requestedCode;
    	itemIndex = selectedIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				switch(which)
				{
				case Dialog.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package: URI opens the settings screen on this app's own entry, so it
					// has to name the application package.
					intent.setData(Uri.parse("package:com.mivorio.dev130378.app232694"));
					startActivityForResult(intent, 50);
					break;
				default:
					requestCode = -1;
					itemIndex = -1;
					break;
				}
			}
        }, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				requestCode = -1;
				itemIndex = -1;
			}
       	});
    }
	
	/**
	 * Only request code 50, the write-settings screen, is handled here. If the grant now holds,
	 * the stored request continues into requestWriteStorage for the storage check; if not, it is
	 * dropped. The fields are read through this. because the requestCode parameter shadows the
	 * field.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		//50 is the request code of the write settings screen
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// Guards against a request that was already cleared, which leaves nothing to
				// resume.
				if (this.requestCode != -1 && this.itemIndex != -1)
					requestWriteStorage(this.requestCode, this.itemIndex);
			}
			else
			{
				this.requestCode = -1;
				this.itemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onItemClick(int index)
	{
		// Negative positions carry no track and are ignored.
		if (index < 0)
			return;
		
		playTrack(index);
		
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Radio32428");
	}
	
	//ContextMenu
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		//set up context menu for track as appropriate
		if (playlist == null)
			return;

		// Each entry's item id carries the playlist index and its group id names the action;
		// onContextItemSelected reads both back. A missing playlist or invalid index gives no
		// entries at all.
		if (!playlist.isValidIndex(index))
			return;

		AudioItem item = playlist.getItem(index);
			
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs isNotGsmPhone() to be true, which is false only when the
		// device reports PHONE_TYPE_NONE.
		if (ringtoneAllowed && isNotGsmPhone())
			menu.add(RINGTONE_OPTION, index, 0, R.string.audio_context_menu_ringtone);
		if (notificationAllowed)
			menu.add(NOTIFICATION_SOUND_OPTION, index, 0, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed)
			menu.add(ALARM_SOUND_OPTION, index, 0, R.string.audio_context_menu_alarm_sound);
		
		if (shareAllowed)
			menu.add(SHARE_OPTION, index, 0, R.string.audio_context_menu_share);
	}
	
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
	
	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isReachable(this, THEME_KEY);
	}
	
	@Override protected boolean isDetailActivity() { return false; }
	@Override protected boolean getHandleCustomWindowColor() { return false; }
	@Override protected boolean isToolbarEnabled() { return true; }
	
	private static final String THEME_KEY = "material";

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * audio_main provides the views onCreate looks up, including the music_controls stub and the
	 * recycler list, which onCreate uses without a null check.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Reloads the content ad into the same container that onCreate filled.
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Set only by cacheConnection; while it is null, the cache actions fall back to sending
	 * intents to AudioCacheService.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	
	private TextView titleView;
	private TextView timeView;
	private SeekBar seekBar;
	private ImageButton playButton, pauseButton, stopButton;
	
	/**
	 * Looks the view up on first use and does nothing when the layout has no time_current view.
	 */
	private void setTimeText(String timeStr)
	{
		if (timeView == null) {
			timeView = (TextView)findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(timeStr);
		}
	}

	/**
	 * statusText is updated even when no title view exists, so saved state and the Stopped checks
	 * see the latest title.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * The pause button shows only while playing and when this activity's playlist is the
	 * service's; otherwise play shows. For example, with the service playing another playlist,
	 * play stays visible even though isPlaying is true.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (isPlaying && isPlaylistPlaying())
		{
			if (playButton == null) {
				playButton = (ImageButton)findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (playButton == null) {
				playButton = (ImageButton)findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * OK and Cancel share clickListener and are told apart by its which argument; cancelListener
	 * covers dismissal by back or an outside touch, which triggers neither button.
	 */
	private void showConfirmDialog(String message, 
			DialogInterface.OnClickListener clickListener, 
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, clickListener);
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		builder.setOnCancelListener(cancelListener);
		Dialog dlg = builder.create();
		dlg.show();
	}
	
	/**
	 * False when either side is missing, else whether the local playlist isSameAs the service's.
	 */
	private boolean isPlaylistPlaying()
	{
		//Answers whether the playlist is the same one playing in AudioService
		
		if (audioService == null || playlist == null)
			return false;
	
		Playlist playingPlaylist = audioService.getPlaylist();
		return playlist.isSameAs(playingPlaylist);
	}

	/**
	 * Marks position current, reads the item through the adapter, and if both item and service
	 * exist hands the playlist to the service and sends a play intent with the index. If the
	 * service is not bound yet it binds and returns, and onServiceConnected refreshes the UI
	 * later. Needs recyclerView, which onCreate sets.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem trackItem = null;
		if (adapter != null)
			trackItem = (AudioItem)adapter.getItem(position);
		if (trackItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoResume(false);
			
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev130378.app232694.extra.TRACK_INDEX", position);
			startService(playIntent);
			
			// Clearing titleView makes refreshPlaybackUi, which sets the title only when titleView
			// is null, reload the now-playing text; setTrackTitle then finds the view again.
			titleView = null;
			// serviceBinding stops onStart from starting a second bind while this one is pending.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}
	
	/**
	 * Maps a RingtoneManager type to its label for error toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int nameId = 0;
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_ALARM:
			nameId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			nameId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: "+ringtoneType);
		}
			
		return getString(nameId);
	}
	
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index yields an
	 * item, the item is not a live stream and, for ringtones, the device check passes; each
	 * failure shows a long toast and stops. Otherwise SetRingtoneService gets the item, the
	 * playlist folder and the type, and its outcome arrives at SetRingtoneReceiver as a broadcast.
	 */
	private void setAsRingtone(int requestedIndex, int ringtoneType)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(Radio32428.this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		
		AudioItem item = null;
		if (playlist != null)
		{
			if (playlist.isValidIndex(requestedIndex))
				item = playlist.getItem(requestedIndex);
			else
				item = null;
		}
		else
		{
			Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}
		
		if (item != null)
		{
			if (item.type.isLiveStream())
			{
				Toast.makeText(Radio32428.this,
						getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
						Toast.LENGTH_LONG).show();
				return;
			}
			
			//check whether can be set
			if (!isNotGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
			{
				Toast.makeText(Radio32428.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}
		
			//Ask service to set ringtone
			Intent intent = new Intent(Radio32428.this, SetRingtoneService.class);
			intent.putExtra("com.mivorio.dev130378.app232694.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.mivorio.dev130378.app232694.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.mivorio.dev130378.app232694.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
		}
		else
		{
			Toast.makeText(Radio32428.this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * True when no TelephonyManager is available or its phone type is anything other than
	 * PHONE_TYPE_NONE, so it is false only on devices that report no phone radio.
	 */
	private boolean isNotGsmPhone()
	{
		TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE); 
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The order below matters: the control stub is inflated before the buttons are looked up,
        // the list is set up before any playlist reaches refreshList (which returns early without
        // it), and saved state is restored before the load decision, which reads showingTrackInfo
        // and playlistExpandable.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio32428_activity_title);

        ViewStub musicControlsView = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsView != null)
        {
			// NO_ID leaves the inflated radio_controls root with the id its own layout gives it;
			// if inflation yields nothing the stub is hidden.
			musicControlsView.setLayoutResource(R.layout.radio_controls);
			musicControlsView.setInflatedId(View.NO_ID);
			if (musicControlsView.inflate() == null)
				musicControlsView.setVisibility(View.GONE);
        }

		// The button fields are still null at this point, so the lookups run, and each button
		// found sends its clicks to onClick.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

        // The recycler view must exist in the layout, as the next line uses it without a null
        // check; setHasFixedSize tells RecyclerView that item changes do not alter its own size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		
		if (accentColor == -1)
			accentColor = AppUtils.getAccentColor(this); 
		
		boolean showTrackInfo;

		// On recreation the track-info dialog fields, the title text and the refresh-menu flags
		// come back; a fetch that was in progress (GettingTrackInfo) also counts as showing track
		// info, which affects the playlist age limit below.
		if (savedInstanceState != null)
		{
			showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null)
				showTrackInfo = true;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			showTrackInfo = false;
		}
		
		Intent bundledIntent = getIntent();
		// Intent extras are read only on a fresh start, so a rotation does not play the
		// AutoPlayTrack index again; -1 means no autoplay.
		if (bundledIntent != null && savedInstanceState == null)
		{
			//Get params from intent
			autoPlayTrack = bundledIntent.getIntExtra("AutoPlayTrack", -1);
			bundledIntent.getBooleanExtra("fromNotification", false);
		}
		
		pendingAutoPlay = false;
		
		// When the manager is idle, an expandable playlist is loaded from its JSON file with an
		// age limit and a fixed one is built here from resource arrays. When it is already loading
		// or expanding, no new job starts and the running job's broadcast delivers the playlist;
		// on a fresh start the refresh-action flags are recomputed, and progress shows if it is
		// expanding.
		if (!Radio32428_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio32428_track_types, R.array.Radio32428_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, kept as a long to match the
				// loadPlaylist parameter.
				long maxAgeMillis = 24L * 60L * 60L * 1000L;
				if (showingTrackInfo || showTrackInfo)
				{
					//track info is kept in the instance state, so force a fresh playlist
					maxAgeMillis = 0L;
				}
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				//static play list loads immediately
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio32428/radio_playlist_232694_130378_32428";
				expander = expander.loadTracks(this, R.array.Radio32428_track_files, R.array.Radio32428_track_titles, R.array.Radio32428_track_descriptions, R.array.Radio32428_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.playOrder = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = this.getClass().getName();
				
				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				//only use saved setting on create
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio32428_track_types, R.array.Radio32428_track_files);
			}
			if (Radio32428_PlaylistManager.isExpanding(this))
				updateRefreshItem();
		}
		
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //Set up ad at bottom of screen
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

		// The display rotation is recorded once here; until then rotation stays -1.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();
		
		// -1 means no color was supplied, so applyThemeColor takes it from the toolbar theme.
		applyThemeColor(-1);
    }
    
    //ToolbarSwatchListener
    private int toolbarColor;
    
    /**
     * Called with the toolbar palette; a bgColor of -1 leaves the controls background as is, and
     * textColor goes to applyThemeColor, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor)
	{
    	if (bgColor != -1)
        {
        	toolbarColor = bgColor;
	        LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
	        if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
        }
		this.applyThemeColor(textColor);
	}
    
    /**
     * Resolves the text color (the given value, or the toolbar theme's when -1), derives
     * selectedColor from it through the theme's secondary color, then tints the play, pause and
     * stop icons and colors the title and time text. If -1 is passed and the theme attribute does
     * not resolve, the previous textColor is kept.
     */
    private void applyThemeColor(int textColor)
    {
        //change text and icon colors to match.
        if (textColor == -1)
        {
        	//If no color given, use the toolbar theme's color.
        	int toolbarColorName = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        	if (toolbarColorName != 0)
        	{
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarColorName));
				this.textColor = textColor;
            }
        }
        else
        {
        	this.textColor = textColor;
        }
		selectedColor = this.textColor;
		int toolbarColorName = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarColorName != 0)
			selectedColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarColorName), this.textColor);
        
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
        	playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
        	pauseImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleText = (TextView)findViewById(R.id.track_title);
        if (trackTitleText != null)
        	trackTitleText.setTextColor(this.textColor);
        TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
        if (timeCurrentText != null)
        	timeCurrentText.setTextColor(this.textColor);
        ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if (stopImage != null)
        	stopImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    private static String formatTime(int ms)
    {
    	return TimeFormatter.format(ms);
    }
    
    /**
     * Acts only when bound and playing this playlist. With a track it sets the title when
     * titleView was cleared, shows the position ("0:00" when it is -1) and starts the one-second
     * progress tick if playing; without one it shows "0:00". The buttons are updated either way.
     */
    private void refreshPlaybackUi()
    {
		if (audioService != null && isPlaylistPlaying())
		{
			if (audioService.hasTrack())
			{
				if (titleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int time = audioService.getPosition();
				String timeStr = "0:00";
				if (time != -1)
					timeStr = formatTime(time);
				setTimeText(timeStr);
				if (audioService.isPlaying() && timeView != null)
					timeView.postDelayed(progressUpdater, 1000);
			}
			else
			{
				setTimeText("0:00");
			}

	    	updatePlayPauseButtons(audioService.isPlaying());
		}
    }
    
	/**
	 * Reads the position on each run and updates the seek bar, if one is held, and the time text;
	 * it reposts itself after 1000 ms only while the service is playing, so pausing or stopping
	 * ends the chain. A position of -1 resets the display to "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			//Repeats every second
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int time = audioService.getPosition();
					if (time != -1)
					{
						seekBar.setProgress(time);
						setTimeText(formatTime(time));
					}
					else
					{
						seekBar.setProgress(time); //reset
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					usesTimeDisplay();
					int time = audioService.getPosition();
					if (time != -1)
					{
						setTimeText(formatTime(time));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						timeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

    /**
     * Binds AudioService with the START action unless already bound or binding; BIND_AUTO_CREATE
     * creates the service if it is not running. Each receiver is registered only when its field is
     * null, and onStop unregisters and nulls them, so each start registers them once. The closing
     * refresh does nothing until the bind completes.
     */
    @Override
    protected void onStart()
    {
    	super.onStart();

		//---------------------------------------------
		//| Start and bind the playback service if needed
		//---------------------------------------------
		
        streamMode = PodcastPreferences.getPlayerPreference(this);
        if (!serviceBound && !serviceBinding)
        {
        	serviceBinding = true;
        	
			Intent playIntent = new Intent("com.mivorio.dev130378.app232694.audio.action.START", null, this, AudioService.class);
			// Player type 3 is the same value this activity writes into audioService.playerType
			// elsewhere.
			playIntent.putExtra("com.mivorio.dev130378.app232694.extra.PLAYER_TYPE", 3);
			
			bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
        }
        
        //register to continue receiving broadcasts
		if (audioReceiver == null)
		{
			// The five actions AudioServiceReceiver handles; they arrive through
			// LocalBroadcastManager, so only senders in this app's process reach it.
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app232694.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app232694.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app232694.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app232694.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app232694.broadcast.ERROR");
			// An intent matches a filter only if each of its categories is in the filter, so
			// adding DEFAULT lets broadcasts that carry that category through.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app232694.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app232694.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app232694.Radio32428.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app232694.Radio32428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app232694.Radio32428.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app232694.Radio32428.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app232694.Radio32428.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		refreshPlaybackUi();
    }

	/**
	 * Persists scroll position and play state on every pause; retainingInstance goes back to
	 * false, and onRetainCustomNonConfigurationInstance sets it during a configuration change.
	 */
	@Override
	protected void onPause() 
	{
		super.onPause();
		savePreferences();

    	retainingInstance = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * From API 23 on, writing system settings needs a grant checked with Settings.System.canWrite;
	 * earlier releases need no such grant, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23) 
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

    /** Stores user interface values in the activity's preferences file. Called from onPause(). */
	private void savePreferences()
    {
		// Writes to this activity's own preferences file: the first fully visible row (0 when none
		// is, since NO_POSITION is -1) and, when a playlist exists, its playerState name and
		// current index. commit writes synchronously. Nothing is written while layoutManager is
		// null.
		if (layoutManager != null)
		{
			int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (scrollIndex == RecyclerView.NO_POSITION)
				scrollIndex = 0;
	
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null)
				{
					//remember which item was at top of list
					ed.putInt("listIndex", scrollIndex);
					
					//remember play state for playlist
					if (playlist != null)
					{
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					ed.commit();
				}
			}
		}
	}

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync, unbinds the service, unregisters the receivers, drops view references and
     * stops refresh progress, reversing what onStart set up.
     */
    @Override
	protected void onStop()
    {
    	super.onStop();

    	if (playlistExpandable && !Radio32428_PlaylistManager.isSavingOrExpanding(this))
    	{
    		savePlaylist();
    	}
    	
    	if (cacheSyncTask != null)
    	{
    		cacheSyncTask.cancel(true);
    		cacheSyncTask = null;
    	}
    	
    	if (serviceBound)
    	{
			// Guarded by serviceBound because unbindService throws IllegalArgumentException for a
			// connection that is not bound.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
    	}
    	
    	//unregister for broadcasts
    	if (audioReceiver != null)
	    {
    		broadcastManager.unregisterReceiver(audioReceiver);
    		audioReceiver = null;
    	}
    	if (ringtoneReceiver != null)
    	{
    		broadcastManager.unregisterReceiver(ringtoneReceiver);
    		ringtoneReceiver = null;
    	}
    	if (playlistReceiver != null)
    	{
    		broadcastManager.unregisterReceiver(playlistReceiver);
    		playlistReceiver = null;
    	}

    	// Dropping titleView makes the next refreshPlaybackUi reload the title from the service.
    	titleView = null;
    	seekBar = null;
    	
    	stopRefreshProgress();
    }
	
    /** Called when the activity is finished. */
    @Override
    protected void onDestroy()
    {
    	// Cancels any running metadata fetch with interruption and clears the pending item;
    	// audioService is dropped, its binding having been released in onStop.
    	if (trackInfoTask != null)
    	{
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	gettingTrackInfo = null;
    	
    	audioService = null;
    	
        super.onDestroy();
    }
    
    
    private boolean serviceBinding = false;
    /**
     * On connect it takes the service from the binder, refreshes the UI and restarts blinking if
     * this playlist is paused, then reconciles playlists: a non-empty service playlist that
     * isSameAs ours replaces the local one so both share one object, an empty or missing one
     * receives ours, and a non-empty unrelated one is left alone. Finally a pending autoplay runs.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
        	ServiceBinder binder = (ServiceBinder)service;
        	audioService = (AudioService)binder.serviceRef.get();
        	serviceBound = true;
        	usesTimeDisplay();
        	refreshPlaybackUi();
        	if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
        	{
        		if (blinker != null)
        			blinker.start();
			}
        	
			//get latest playlist from service
        	if (playlist != null && audioService != null)
        	{
    	    	Playlist servicePlaylist = audioService.getPlaylist();
    	    	if (servicePlaylist != null && servicePlaylist.size() != 0)
    	    	{
    	    		//only sync if lists are compatible
    	    		if (playlist.isSameAs(servicePlaylist))
    	    		{
	    	    		playlist = servicePlaylist;
	    	    		audioService.playerType = 3;
	    	    		audioService.setAutoResume(usesCache());
	    	    		usesCache();
	    	    		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	    	    		if (adapter != null)
	    	    			adapter.setPlaylist(servicePlaylist);
    	    		}
    	    	} 
    	    	else
    	    	{
    	    		//audioService has no playlist, so send our local current playlist
    	    		audioService.setPlaylist(playlist);
	    			audioService.playerType = 3;
    	    		audioService.setAutoResume(usesCache());
    	    	}
    	    	usesCache();

				// An AutoPlayTrack index from the launch intent is played once and cleared, and
				// return skips the pendingAutoPlay step so only one track starts.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
					return;
				}
				if (pendingAutoPlay)	{
					playTrack(0);
					pendingAutoPlay = false;
				}
        	}
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private boolean serviceBound = false;
    private String statusText;
        
    /**
     * Drops every broadcast while the service plays another playlist. STATE_CHANGED maps the state
     * name with valueOf, which throws if the name is missing or unknown, updates title, buttons,
     * time and blinking per state, and then redraws the list so the playing row's highlight
     * follows. The other actions update the position or the title, or show an error in the title
     * line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			//ignore player broadcasts if we are not playing this playlist
			if (!isPlaylistPlaying())
				return;
			
			if ("com.mivorio.dev130378.app232694.broadcast.STATE_CHANGED".equals(action)) {
			    String stateName = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.STATE");
			    intent.getIntExtra("com.mivorio.dev130378.app232694.extra.PLAYER_TYPE", 0);
			    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
			    switch (state)
			    {
			    // Preparing shows the new title and the pause button; the blinker is stopped and
			    // the time made visible again, since a paused blink may have left it hidden.
			    case Preparing:
			    	if (audioService != null)
			    		setTrackTitle(audioService.getNowPlayingText());
			    	updatePlayPauseButtons(true);
			    	if (blinker != null && timeView != null)
			    	{
						blinker.stop();
						timeView.setVisibility(View.VISIBLE);
			    	}
				    if (seekBar != null)
					    seekBar.setProgress(0);
				    setTimeText("0:00");
			    	break;
			    case Playing:
			    	usesArtwork();
			    	usesTimeDisplay();
			    	refreshPlaybackUi();
			    	updatePlayPauseButtons(true);
			    	if (blinker != null && timeView != null)
			    	{
						blinker.stop();
						timeView.setVisibility(View.VISIBLE);
			    	}
			    	break;
			    // While paused the time text blinks; Playing, Preparing and Stopped all stop it.
			    case Paused:
			    	updatePlayPauseButtons(false);
			    	if (blinker != null)
			    		blinker.start();
			    	break;
			    // Stopped resets the seek bar (looked up here if not held) and the time, shows
			    // play, ends blinking and clears the title unless it already shows the no_track
			    // text.
			    case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
			    	if (seekBar != null)
					    seekBar.setProgress(0);
				    setTimeText("0:00");
			    	updatePlayPauseButtons(false);
			    	if (blinker != null && timeView != null)
			    	{
						blinker.stop();
						timeView.setVisibility(View.VISIBLE);
			    	}
			    	
			    	if (statusText != null && !statusText.equals(getString(R.string.no_track)))
			    		setTrackTitle("");
			    	break;
			    default:
			    	break;
			    }
			    
			    //title highlight
			    RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    if (adapter != null)
			    {
				    adapter.notifyDataSetChanged();
			    }
			} else if ("com.mivorio.dev130378.app232694.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev130378.app232694.extra.SEEK_POSITION", 0);
				    seekBar.setProgress(position);
				    setTimeText(formatTime(position));
				}
				else
				{
					usesTimeDisplay();
					int position = intent.getIntExtra("com.mivorio.dev130378.app232694.extra.SEEK_POSITION", 0);
				    setTimeText(formatTime(position));
				}
			} else if ("com.mivorio.dev130378.app232694.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				usesTitleDisplay();
				String title = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0)
					title = getString(R.string.no_track);
				else
				{
					//keep a stopped player from showing a stale title
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							title = "";
					}
				}
			    
			    setTrackTitle(title);
			} else if ("com.mivorio.dev130378.app232694.broadcast.TRACK_CHANGED".equals(action)) {
				//nothing to do
			} else if ("com.mivorio.dev130378.app232694.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}
    
    /**
     * When true, the first track is played once both playlist and service are ready, in
     * onServiceConnected or refreshList.
     */
    private boolean pendingAutoPlay;
    /**
     * Playlist index from the launch intent's AutoPlayTrack extra; -1 means none, and it is reset
     * to -1 once used.
     */
    private int autoPlayTrack = -1;
    public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			usesCache();
		}
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	
	//command and result for loading and restoring playlist using internal service
	private void loadPlaylist(long maxAgeMillis)
	{
		// Asks the manager to restore Radio32428_playlist.json if it is no older than
		// maxAgeMillis. The answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
		// PlaylistManagerReceiver expand the playlist instead.
		Intent loadIntent = new Intent("com.mivorio.dev130378.app232694.Radio32428.PlaylistManager.action.LOAD", null, this, 
				Radio32428_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME", "Radio32428_playlist.json");
		loadIntent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		
		startService(loadIntent);
		//successful restoration sends PlaylistManagerReceiver.onReceive
		//	which initializes playlist and refreshes list
	}
	
    //command for expanding AssetList of all tracks using internal service
	private void expandPlaylist()
	{
		// A playlist with name, source, order, repeat mode and id, built without loadTracks, is
		// put in the manager's static slot before the intent is sent, and the four resource array
		// ids say where the tracks come from. The file name and SAVE_AFTER_EXPANDING ask for the
		// result to be written out. PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING status,
		// ends the refresh progress started here.
		Intent expandIntent = new Intent("com.mivorio.dev130378.app232694.Radio32428.PlaylistManager.action.EXPAND", null, getApplicationContext(), 
				Radio32428_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio32428/radio_playlist_232694_130378_32428";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.playOrder = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();
		
		Radio32428_PlaylistManager.setCurrentPlaylist(expander.build());
		
		expandIntent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILES_RES_ID", R.array.Radio32428_track_files);
		expandIntent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio32428_track_titles);
		expandIntent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio32428_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio32428_track_types);
		expandIntent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME", "Radio32428_playlist.json");
		expandIntent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(expandIntent);
		//successful expansion sends PlaylistManagerReceiver.onReceive
		//	which refreshes list

		updateRefreshItem();
	}

	/**
	 * Hands the current playlist over through the same static slot, then asks for it to be written
	 * to Radio32428_playlist.json; the PLAYLIST_SAVED reply needs no handling.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev130378.app232694.Radio32428.PlaylistManager.action.SAVE", null, this, 
				Radio32428_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME", "Radio32428_playlist.json");
		Radio32428_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter on first use (this activity as context, click and context-menu listener)
	 * or swaps its playlist, scrolls to the row saved as listIndex, then handles autoplay once a
	 * playlist and service are both present.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio32428));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		//restore the scroll position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so this plays when the service is stopped, or paused
				// on another playlist. E.g. paused on this same playlist gives no autoplay, yet
				// autoPlayTrack is still cleared so it is not retried.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending autoplay nothing more happens and pendingAutoPlay is left as
				// is.
				if (!pendingAutoPlay)
					return;
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(0);
			}
			pendingAutoPlay = false;
		}
	}

	//keeps the loaded playlist's position in line with what the service is playing
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		// When the service holds a playlist that differs from the current one but isSameAs the new
		// one, the new list's current index is set to the item the service is playing: the
		// service's index if it still points at that item, otherwise a search by item and then by
		// URL. The service's playback state is copied and the new list handed over. A service
		// playing an unrelated list is left untouched by the early return.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureLoadedStatic();
				if (!servicePlaylist.matches((Object)playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOf(currentItem.url);
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// Runs for every service playlist not skipped above, including one that matches
				// the old local list.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * A named file, distinct from this activity's getPreferences file, holding PLAYLIST_MODE and
	 * REPEAT_MODE.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev130378.app232694.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * The order saved under PLAYLIST_MODE, else the playlist's or the service's, else SEQUENTIAL.
	 */
	private Playlist.PlayOrder getPlaylistMode()
	{
		// A saved name wins: e.g. a stored "SHUFFLE" gives SHUFFLE whatever the playlist says.
		// valueOf throws if the stored text is not a PlayOrder constant.
		Playlist.PlayOrder mode = null;
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		if (savedMode != null)
			mode = Playlist.PlayOrder.valueOf(savedMode);
		if (mode == null)
		{
			if (playlist != null)
				return playlist.playOrder;
			if (audioService != null)
				return audioService.getPlayOrder();
			mode = Playlist.PlayOrder.SEQUENTIAL;
		}
		return mode;
	}
	
	/**
	 * Applies the order to the local playlist and to the service's playlist, which may be the same
	 * object, stores its name under PLAYLIST_MODE so getPlaylistMode returns it from then on, and
	 * shows message if it is non-empty.
	 */
	private void setPlaylistMode(Playlist.PlayOrder mode, String message)
	{
		if (playlist != null)
			playlist.playOrder = mode;
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
    	if (servicePlaylist != null)
			servicePlaylist.playOrder = mode;
		
        SharedPreferences prefs = getPrefs();
	    if (prefs != null)
	    {
	    	SharedPreferences.Editor ed = prefs.edit();
	    	if (ed != null)
	    	{
	    		ed.putString("PLAYLIST_MODE", mode.name());
	    		ed.commit();
	    	}
	    }

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/**
	 * The service gets the mode through setRepeatMode, the local playlist through its field, and
	 * the name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		//---tell the player
		if (audioService != null)
			audioService.setRepeatMode(mode);
		
		//---tell the local playlist
		if (playlist != null)
			playlist.repeatMode = mode;
    	
    	//save the result in preferences
        SharedPreferences prefs = getPrefs();
	    if (prefs != null)
	    {
	    	SharedPreferences.Editor ed = prefs.edit();
	    	if (ed != null)
			{
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
	    }

	    //optionally show toast message
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
    
    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg)
    {
    	if (msg == null || msg.length() == 0)
    		return;
    	
    	if (toast == null)
    	{
    		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    	}
    	if (toast != null)
    	{
    		toast.setText(msg);
    		toast.show();
    	}
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. DIALOG_TRACK_INFO
     * keeps its inflated view in trackInfoView, and closing it clears showingTrackInfo. Cancelling
     * the progress dialog stops the fetch and removes the dialog, so the next showDialog builds
     * and prepares it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	switch(id)
    	{
    	case DIALOG_TRACK_INFO:
	    	{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
	    	}
    	case DIALOG_GETTING_TRACK_INFO:
	    	{
    			ProgressDialog progress = new ProgressDialog(this);
    			progress.setMessage(getString(R.string.getting_track_info));
    			progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) 
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
    			return progress;
	    	}
		default:
			return super.onCreateDialog(id);
    	}
    }
        
	/**
	 * Contents of the track-info dialog, filled by the fetch callbacks and saved and restored
	 * across recreation; trackInfoScrollY is the description's scroll offset.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
    /**
     * Item chosen for track info; set before the progress dialog opens, cleared on cancel, on
     * failure, when stats arrive and on destruction, and kept in saved state.
     */
    AudioItem gettingTrackInfo;
    MetadataTask trackInfoTask;
	/**
	 * volatile so a value written by the fetch's onError callback is seen when isNewHtml later
	 * reads it; it holds the last URL reported with code -1 or -3.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;

	/**
	 * Runs on every showDialog call. For track info it fills the title and each optional section;
	 * for the progress dialog it starts the fetch that suits the item's kind.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	super.onPrepareDialog(id, dialog);
    	switch(id)
    	{
    	case DIALOG_TRACK_INFO:
	    	// Each section below (artist, album, year, shoutcast listener stats, description)
	    	// shows its heading, divider and text only when the text is non-empty; otherwise all
	    	// three are GONE.
	    	if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText(
							(trackTitle != null && trackTitle.length() > 0 ? trackTitle :
								getString(R.string.track_has_no_title)));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(trackArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumTextView != null) {
						albumTextView.setText(trackAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearTextView != null) {
						yearTextView.setText(trackYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// Posted so the offset is applied after the dialog lays out the new text;
						// trackInfoScrollY is 0 for freshly fetched info.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
			}
			break;
    	case DIALOG_GETTING_TRACK_INFO:
    	{
	    	final AudioItem currentItem = gettingTrackInfo;
			if (currentItem != null)
			{
				// Live streams get listener statistics from the stream URL unless that URL is the
				// one last recorded as bad, in which case the dialog opens at once with empty
				// stats. Other items read their tags: assets through AssetInfoTask, anything else
				// through FileInfoTask with the URL.
				if (currentItem.type.isLiveStream())
				{
					if (isNewHtml(currentItem.url))
					{
						gettingTrackInfo = currentItem;
						MetadataFetchTask task = new MetadataFetchTask(new MetadataCallback() {
							@Override
							public void onStatsDownloaded(ListenerStats stats)
							{
								showTrackInfo(currentItem, stats);
							}

							@Override
							public void onError(String url, int code)
							{
								// Only errors known to mean a bad 7.html are remembered.
								if (code == -1 || code == -3)
									lastBadHtml = url;
							}

							@Override
							public void onMetadataLoaded(TrackMetadata metadata)
							{
							}
						});
						trackInfoTask = task;
						task.execute(new String[]{currentItem.url});
						return;
					}
					// A known-bad URL skips the network request.
					showTrackInfo(currentItem, ListenerStats.empty());
					return;
				}

				gettingTrackInfo = currentItem;
				MetadataCallback infoSink = new MetadataCallback() {
					@Override
					public void onStatsDownloaded(ListenerStats stats)
					{
					}

					@Override
					public void onError(String url, int code)
					{
					}

					@Override
					public void onMetadataLoaded(TrackMetadata metadata)
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						trackTitle = currentItem.title;
						// Tags from the file or asset, blank when it has none.
						trackArtist = metadata != null ? metadata.artist : "";
						trackAlbum = metadata != null ? metadata.album : "";
						trackYear = metadata != null ? metadata.year : "";
						trackShoutcast = "";
						trackDescription = currentItem.description;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
						Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
					}
				};

				if (currentItem.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(infoSink);
					trackInfoTask = task;
					try {
						String filename = currentItem.url;
						// A playlist folder is prefixed: folder "radio" and url "a.mp3" open
						// "radio/a.mp3"; a null or empty folder leaves the url as is.
						String folder = (playlist != null) ? playlist.folder : null;
						if (folder != null && !"".equals(folder))
							filename = folder + "/" + filename;
						// openFd throws IOException when the asset is missing or stored
						// compressed.
						AssetFileDescriptor fileDescr = getAssets().openFd(filename);
						task.execute(new AssetFileDescriptor[]{fileDescr});
					} catch (IOException e) {
						// The fetch state is cleared so the failed fetch is not saved, and the
						// error toast is posted through uiHandler.
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfo = null;
						if (uiHandler != null)
							uiHandler.post(new TrackInfoErrorToast(this));
					}
					return;
				}

				FileInfoTask task = new FileInfoTask(infoSink);
				trackInfoTask = task;
				task.execute(new String[]{currentItem.url});
				return;
			}

			// Reached when no item was set before showDialog.
			if (uiHandler != null)
				uiHandler.post(new TrackInfoErrorToast(this));
			Analytics.logAction(getActivityTypeForAnalytics(), "Show Track Info", "Error (AudioItem null)");
    		break;
    	}
    	}
    }
    
    /**
     * Clears the fetch state at once, then on the UI thread removes the progress dialog and fills
     * the fields. With stats, the title becomes the item title, a blank line and the song title,
     * e.g. "Station", blank line, "Band - Song", and the listener text lists status, current and
     * unique listeners, peak, maximum and bitrate on separate lines. Artist, album and year are
     * blanked and the scroll offset reset.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) 
    {
    	trackInfoTask = null;
    	gettingTrackInfo = null;
    	if (uiHandler != null)
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					String listenersText = "";
					if (stats != null && stats != ListenerStats.empty())
					{
						String CRLF = System.getProperty("line.separator");
						trackTitle = (stats.getSongTitle().length() > 0 ? item.title + CRLF + CRLF + stats.getSongTitle() : item.title);
						// A non-zero online value picks the online label.
						listenersText += getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline); 
						listenersText += CRLF;
						listenersText += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
						listenersText += CRLF;
						listenersText += getString(R.string.metadata_peak_listeners, stats.peakListeners);
						listenersText += CRLF;
						listenersText += getString(R.string.metadata_max_listeners, stats.maxListeners);
						listenersText += CRLF;
						listenersText += getString(R.string.metadata_bitrate, stats.bitrate);
					}
					else
					{
						trackTitle = item.title;
					}
					
					trackShoutcast = listenersText;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
				
					trackDescription = item.description;
					
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					Analytics.logAction(getActivityTypeForAnalytics(), "Show Track Info", isNewHtml(item.url) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
    }
    
    /**
     * True for any non-null URL other than the last one recorded as bad; null gives false.
     */
    private boolean isNewHtml(String html)
    {
    	if (html == null)
    		return false;
    	if (html.equals(lastBadHtml))
    		return false;
    	return true;
    }

	private int rotation = -1;
	
    //options menu
    private MenuItem refreshItem;
    /**
     * Share stays as an always-visible action with its icon when shareVisible, else it is removed.
     * The refresh item is kept only when needRefreshAction; if progress was asked for before it
     * existed (progressWhenReady), it starts now.
     */
    @Override 
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.radio_list_options_menu, menu);
    	
    	MenuItem item;
    	if (shareVisible)
    	{
    		item = menu.findItem(R.id.share);
    		if (item != null)
    		{
        		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
	                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                item.setIcon(R.drawable.ic_share_black_24dp);
                }
    		}
    	}
    	else
    	{
    		menu.removeItem(R.id.share);
    	}
    	
    	if (needRefreshAction)
    	{
	    	refreshItem = menu.findItem(R.id.refresh);
	    	if (progressWhenReady)
			{
				updateRefreshItem();
			}
    	}
    	else
    	{
    		refreshItem = null;
    		menu.removeItem(R.id.refresh);
    	}

    	return super.onCreateOptionsMenu(inflater, menu, true); 
    }
    
	/**
	 * Shows refresh progress by expanding the refresh item's action view.
	 */
	private void updateRefreshItem() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		//remember to show progress once the refresh item exists
		progressWhenReady = (refreshItem == null);
	}
	
	/**
	 * Collapses the refresh action view and cancels any deferred start, so a menu built later
	 * shows no progress.
	 */
	private void stopRefreshProgress()
	{
		if (refreshItem != null) 
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		progressWhenReady = false;
	}
    
	/**
	 * These three flags are saved in onSaveInstanceState and restored in onCreate.
	 */
	private boolean progressWhenReady;
    private boolean needRefreshAction;
	private boolean playlistExpandable;
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	return super.onPrepareOptionsMenu(menu);
    }
    
    private boolean retainingInstance;
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	retainingInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Keys must match those read in onCreate. The description scroll offset is taken from the live
	 * dialog while it shows; otherwise none is saved and onCreate falls back to 0.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	
    	if(gettingTrackInfo != null)
    	{
    		outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
    	}
    	outState.putString("LastBad7Html", lastBadHtml);
    	
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	
	   	if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
	    		trackInfoScrollY = scrollView.getScrollY();
	    		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
    }

    @Override
	public boolean onContextItemSelected(MenuItem item)
    {
		// The item id is the playlist index set in onCreateItemContextMenu and the group id picks
		// the action; id -1 goes straight to the base class.
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);

		switch(item.getGroupId())
		{
		case GROUP_TRACK_INFO:
			if (playlist != null)
			{
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null)
				{
					trackItem.type.isLiveStream();
					// gettingTrackInfo must be set before showDialog, since onPrepareDialog reads
					// it to start the fetch.
					gettingTrackInfo = trackItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		// The three sound options share one path: with the write-settings grant they go to the
		// storage permission step, without it to the settings screen first, and setAsRingtone runs
		// once both are held.
		case RINGTONE_OPTION:
			if (ringtoneAllowed)
			{
				if (canWriteSettings())
					requestWriteStorage(PERMISSION_REQUEST_RINGTONE, index);
				else
					requestSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
			}
			return true;
		case NOTIFICATION_SOUND_OPTION:
			if (notificationAllowed)
			{
				if (canWriteSettings())
					requestWriteStorage(PERMISSION_REQUEST_NOTIFICATION, index);
				else
					requestSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, index);
			}
			return true;
		case ALARM_SOUND_OPTION:
			if (alarmAllowed)
			{
				if (canWriteSettings())
					requestWriteStorage(PERMISSION_REQUEST_ALARM, index);
				else
					requestSettingsPermission(PERMISSION_REQUEST_ALARM, index);
			}
			return true;
		// Shares describeItem's text as plain text through ACTION_SEND; a missing item or playlist
		// shows a toast instead.
		case SHARE_OPTION:
		{
			//share this track
			if (shareAllowed)
			{
				Intent intent = null;
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null)
					{
						String itemText = describeItem(item2);
						if (itemText.length() == 0)
							itemText = getString(R.string.listening_to, 
								AppUtils.getAppName(this, accentColor));
	  	        	
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, itemText);
					}
					else
					{
						//could not get track
						Toast.makeText(Radio32428.this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					//no playlist
					Toast.makeText(Radio32428.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null)
					startActivity(intent);
			}
			return true;
		}
		case PLAY_FROM_CACHE_OPTION:
		{
			if (playlist != null)
			{
				AudioItem item2 = playlist.getItem(index);
				if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
				{
					// Fresh request codes keep these PendingIntents distinct, since PendingIntents
					// with equal intents and the same request code are treated as one.
					int requestId = IdGenerator.next();
					Playlist playlist = this.playlist;
					String title = item2.title;
					Intent serviceIntent = new Intent("com.mivorio.dev130378.app232694.audio.action.PLAY", 
							null, this, AudioService.class);
					serviceIntent.putExtra("com.mivorio.dev130378.app232694.extra.TRACK_INDEX", index);
					serviceIntent.putExtra("com.mivorio.dev130378.app232694.extra.PLAYER_TYPE", 3);
					if (playlist != null)
						serviceIntent.putExtra("com.mivorio.dev130378.app232694.extra.PLAYLIST_ID", playlist.id);
					serviceIntent.putExtra("com.mivorio.dev130378.app232694.extra.PLAYLIST_MANAGER_PREFIX", 
							Radio32428_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
						serviceIntent.putExtra("com.mivorio.dev130378.app232694.extra.TITLE", title);

					// The play intent also carries a PendingIntent that reloads this playlist's
					// JSON file, along with the playlist id, manager prefix and title.
					Intent loadIntent = Radio32428_PlaylistManager.createLoadIntent(this, "Radio32428_playlist.json");
					serviceIntent.putExtra("com.mivorio.dev130378.app232694.extra.PLAYLIST_LOAD_INTENT", 
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent intent = PendingIntent.getService(this, requestId, serviceIntent, 0);
					if (intent == null)
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, 
								Toast.LENGTH_LONG).show();
						return true;
					}
					// A bound cache service queues the download directly; otherwise
					// AudioCacheService is started with AUTOPLAY and the play PendingIntent.
					if (cacheService != null)
					{
						cacheService.queueDownload(item2.url, false, true, intent);
					}
					else
					{
						Intent downloadIntent = new Intent("com.mivorio.dev130378.app232694.AudioCache.action.DOWNLOAD", null, getApplicationContext(), 
								AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev130378.app232694.extra.FROM_URI", item2.url);
						downloadIntent.putExtra("com.mivorio.dev130378.app232694.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.mivorio.dev130378.app232694.extra.AUTOPLAY_INTENT", intent);
						startService(downloadIntent);
					}
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Radio32428");
				} 
			}
			return true;    
		}
		// The same download without autoplay, for downloadable items that are not live streams.
		case CACHE_OPTION:
		{
			if (playlist != null)
			{
				AudioItem item2 = playlist.getItem(index);
				if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
				{
					if (cacheService != null)
					{
						cacheService.download(item2.url);
					}
					else
					{
						Intent intent = new Intent("com.mivorio.dev130378.app232694.AudioCache.action.DOWNLOAD", null, getApplicationContext(), 
								AudioCacheService.class);
						intent.putExtra("com.mivorio.dev130378.app232694.extra.FROM_URI", item2.url);
						intent.putExtra("com.mivorio.dev130378.app232694.extra.AUTOPLAY", false);
						startService(intent);
					}
				} 
			}
			return true;
		}
		case PAUSE_CACHE_OPTION:
		{
			// Cancelling a download needs the bound cache service; without it nothing happens.
			if (playlist != null && cacheService != null)
			{
				AudioItem item2 = playlist.getItem(index);
				if (item2 != null)
				{
					cacheService.cancelDownload(item2.url);
				} 
			}
			return true;
		}
		case PLAY_STREAM_OPTION:
		case PLAY_OPTION:
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Radio32428");
			return true;
		case PAUSE_STREAM_OPTION:
		{
			// Acts only when this playlist is in the service and the row is its current item;
			// other rows are ignored.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
			{
				//pause the player
				audioService.playerType = 3;
				audioService.setAutoResume(false);
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			return true;
		}
		case STOP_STREAM_OPTION:
		{
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
			{
				//stop the player
				audioService.playerType = 3;
				audioService.setAutoResume(false);
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			return true;
		}
		case RESET_POSITION_OPTION:
		{
			// Set when a position was actually reset, so the list is redrawn only then. For the
			// current item the player seeks to 0 and the cache position resets; for other rows
			// only the cache position resets, and only with a bound cache service.
			boolean filteredServicePlaylist = false;
			if (audioService != null && playlist != null)
			{
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					//stop the player and rewind
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (cacheService != null)
						cacheService.setPlaybackPosition(playlist.getItemUri(index), 0);
					filteredServicePlaylist = true;
				}
				else if (cacheService != null)
				{
					cacheService.setPlaybackPosition(playlist.getItemUri(index), 0);
					filteredServicePlaylist = true;
				}
				if (filteredServicePlaylist)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			return true;
		}
		case DELETE_CACHE_OPTION:
		{
			if (playlist != null)
			{
				AudioItem item2 = playlist.getItem(index);
				if (item2 != null)
				{
					if (cacheService != null)
					{
						cacheService.deleteItem(item2.url);
					}
					else
					{
						Intent intent = new Intent("com.mivorio.dev130378.app232694.AudioCache.action.DELETE", null, getApplicationContext(), 
							AudioCacheService.class);
						intent.putExtra("com.mivorio.dev130378.app232694.extra.FROM_URI", item2.url);
						startService(intent);
					}
				}
			}
			return true;
		}
		default:
			return super.onContextItemSelected(item);
		}
    }
    
	/**
	 * Shuffle items update the order but report unhandled, so the base class also sees them;
	 * repeat items need a playlist, and anything unhandled goes to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		boolean handled = true;
		Playlist.PlayOrder order;
		Playlist.RepeatMode repeat;
		
		switch (itemId)
		{
		// Preferences are saved first so refreshList can restore the current scroll row when the
		// expanded list arrives.
		case R.id.refresh:
		    savePreferences();
		    
		    expandPlaylist();
			
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent(getActivityTypeForAnalytics(), "Refresh", "Radio32428");
			Analytics.logAction(getActivityTypeForAnalytics(), "Refresh", null);
			break;
		case R.id.shuffle_mode_off:
			order = Playlist.PlayOrder.SEQUENTIAL;
			setPlaylistMode(order, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			order = Playlist.PlayOrder.SHUFFLE;
			setPlaylistMode(order, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				repeat = Playlist.RepeatMode.OFF;
				setRepeatMode(repeat, null);
			}
			else
				handled = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				repeat = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeat, null);
			}
			else
				handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				repeat = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeat, null);
			}
			else
				handled = false;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.share:
			String description = "";
			// Prefers the service's now-playing text, unless it is the no_track placeholder, and
			// appends a web URL; without a track the playlist's current item is described; with
			// neither, the text names the app.
			if (audioService != null && audioService.hasTrack())
			{
				//share current playing item
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0
						&& !nowPlayingText.equals(getString(R.string.no_track)))
				{
					description = getString(R.string.listening_to, nowPlayingText);
				}
				AudioItem nowPlayingItem = audioService.getCurrentItem();
				if (nowPlayingItem != null && nowPlayingItem.isWebUrl())
				{
					if (description.length() > 0)
						description += " ";
					description += nowPlayingItem.url;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				//share the playlist's current item
				description = describeItem(playlist.getCurrentItem());
			}
			String itemText = description;
			if (itemText.length() == 0)
				itemText = getString(R.string.listening_to, 
					AppUtils.getAppName(this, accentColor));
  	        	
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, itemText);

			startActivity(intent);
			
			handled = true;
			break;
			
		case R.id.stop:
			if (audioService != null)
			{
	    		Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	        	startService(stopIntent);
	    	}
			break;
		default:
			handled = false;
			break;
		}
		
		if (!handled)
		{
			return (super.onOptionsItemSelected(item) ? true : false);
		}
		return true;
	}
	
	/**
	 * On connect the cache service is pointed at audio_cache.dat and asked to merge in and delete
	 * Radio32428_cache.dat; on disconnect loader is dropped.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
        	ServiceBinder binder = (ServiceBinder)service;
        	cacheService = (AudioCacheService)binder.serviceRef.get();
        	cacheBound = true;
        	
        	cacheService.setCurrentFile("audio_cache.dat");
        	
        	cacheService.requestMergeAndDelete("Radio32428_cache.dat");
        	usesCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        	cacheBound = false;
        	loader = null;
        	usesCache();
        }
    };
	
    CacheCallbacks loader;

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * service's path for it.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}
	
    /**
     * The callback carries only the code, so the stored itemIndex says which track to use. An
     * empty grantResults array, as when the prompt is interrupted, counts as not granted. The
     * pending state is reset afterwards whatever the outcome.
     */
    @Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch(requestCode)
		{
        case PERMISSION_REQUEST_RINGTONE:
            // Check if the only required permission has been granted
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    			setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
            }
    		break;
        case PERMISSION_REQUEST_NOTIFICATION:
            // Check if the only required permission has been granted
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    			setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
        	break;
        case PERMISSION_REQUEST_ALARM:
            // Check if the only required permission has been granted
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    			setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
            }
    		break;
        default:
        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
        this.requestCode = -1;
        this.itemIndex = -1;
	}

	/**
	 * Only expandable playlists are refreshed here. An EXPANDED status starts a new expansion, a
	 * SAVED one reloads the file with a one-day age limit, and any other status leaves the
	 * playlist as is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (!playlistExpandable)
			return;
		
		AdHelper.refresh();
		
		PlaylistStatus status = Radio32428_PlaylistManager.getStatus(this);
		if (status == PlaylistStatus.EXPANDED)
		{
			expandPlaylist();
			return;
		}
		if (status == PlaylistStatus.SAVED)
			loadPlaylist(24L * 60L * 60L * 1000L);
	}
	
	/**
	 * For LOADED and EXPANDED the manager's playlist replaces the local one with the default
	 * repeat mode and the saved order, is reconciled with the service and shown; LOADED also saves
	 * it and refreshes the playback UI. NOT_LOADED starts an expansion, and an ERROR while
	 * expanding ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev130378.app232694.Radio32428.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
    		{
				// Computed against the old playlist before it is replaced: if the service had no
				// playlist or the old one, it is given the new list below.
				boolean isPlaying = false;
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
					isPlaying = true;
	    		
				Playlist.RepeatMode repeat = getDefaultRepeatMode();
	    		Playlist.PlayOrder order = getPlaylistMode();
	    		
	    		Playlist currentPlaylist = Radio32428_PlaylistManager.getCurrentPlaylist();
	    		if (currentPlaylist != null)
	    		{
	    			playlist = currentPlaylist;
	    			playlist.repeatMode = repeat;
	    			playlist.playOrder = order;
	    			syncPlaylistWithService(playlist);
	        		refreshList();
	        		savePlaylist();

	        		if (isPlaying)
	        		{
	        			audioService.setPlaylist(playlist);
	        			audioService.playerType = 3;
	        		}
	    			
	        		usesArtwork();
	        		usesTimeDisplay();
					refreshPlaybackUi();
    		       	if (audioService != null && isPlaylistPlaying()
    		       			&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
    		       	{
    		       		if (blinker != null)
    		       			blinker.start();
    		       	}
    		       	usesCache();
				}
			}
			else if ("com.mivorio.dev130378.app232694.Radio32428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev130378.app232694.Radio32428.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isPlaying = false;
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
					isPlaying = true;
	    		
				Playlist.RepeatMode repeat = getDefaultRepeatMode();
	    		Playlist.PlayOrder order = getPlaylistMode();
	    		
	    		Playlist currentPlaylist = Radio32428_PlaylistManager.getCurrentPlaylist();
	    		if (currentPlaylist != null)
	    		{
	    			playlist = currentPlaylist;
	    			playlist.repeatMode = repeat;
	    			playlist.playOrder = order;
	    			syncPlaylistWithService(playlist);
	        		refreshList();

	        		if (isPlaying)
	        		{
	        			audioService.setPlaylist(playlist);
	        			audioService.playerType = 3;
	        		}
	        		usesCache();
				}
	    		// Progress ends even when no playlist came back.
	    		stopRefreshProgress();
			}
			else if ("com.mivorio.dev130378.app232694.Radio32428.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev130378.app232694.Radio32428.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws if STATUS is not a PlaylistStatus name.
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch(ps)
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Both results arrive here and need no further action; the receiver is registered and removed
	 * together with the other two.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev130378.app232694.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev130378.app232694.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	
	//brings the cache states of the playlist items in line with the cache and the player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Activity whose playlist, services and list are read; it must be set before the task
		 * runs, as every step dereferences it.
		 */
		Radio32428 host;
		
		/**
		 * Works through each playlist item until cancelled. Tracked cache entries are brought in
		 * line with the files and network: a cached flag survives only when isWifi() and the file
		 * exists, DOWNLOADED entries become cached or reset to NONE, queued downloads start when
		 * allowed, and PLAYING or STREAMING entries for an item the service is not playing become
		 * STOPPED. The playing item then takes STREAMING, PLAYING or PAUSED from the service. Any
		 * change sets dirty.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = host.playlist;
			boolean dirty = false;
			if (playlist != null && host.cacheService != null)
			{
				boolean allowStreaming = NetworkChecker.isWifi();
				boolean allowDownloading = NetworkChecker.isDownloadAllowed();
			
				if (host.audioService != null)
				{
					boolean isPlaylistPlaying = host.playlist.isSameAs(host.audioService.getPlaylist());
					// For another playlist the items are compared with AudioItem.empty() instead
					// of the service's item.
					AudioItem streamItem = (isPlaylistPlaying ? host.audioService.getCurrentItem() : AudioItem.empty());
					
					int count = host.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = host.playlist.getItem(i);
						if (item == null)
							continue;
						String uri = item.url;
						boolean isPlaying = item.isSameTrack(streamItem);
						
						if (host.cacheService.isTracked(uri))
						{
							CacheItem cacheItem = host.cacheService.getItem(uri);
							if (cacheItem.cached)
							{
								if (!(allowStreaming && host.isCachedFileAvailable(cacheItem.fileName)))
								{
									//mark cached item as not cached 
									host.cacheService.setItemFlag(uri, false);
									dirty = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) 
							{
								if (allowStreaming && host.isCachedFileAvailable(cacheItem.fileName))
									host.cacheService.setItemFlag(uri, true);
								else
									host.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								dirty = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							if (allowDownloading && state == CacheItem.CacheState.QUEUED) 
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
									host.cacheService.download(item.url);
							} 
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!isPlaylistPlaying || !isPlaying))
							{
								//the player is not playing this item any more
								host.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								dirty = true;
							}
						}
						
						// This runs even for items the cache does not track.
						if (isPlaylistPlaying && isPlaying)
						{
							//mark cache object playing per AudioService 
							if (host.audioService.isPlaying()) 
							{
								if (host.audioService.isStreaming())
									host.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								else
									host.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								dirty = true;
							} 
							else if (host.audioService.isPaused())
							{
								host.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								dirty = true;
							}
						}
					}
				}
				else //bound to no service
				{
					// Without a bound player only the cached flags are reconciled; the continue
					// statements skip entries that need no change, so they leave dirty as it is.
					int count = host.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = host.playlist.getItem(i);
						if (item == null)
							continue;
						String uri = item.url;
						
						if (host.cacheService.isTracked(uri))
						{
							CacheItem cacheItem = host.cacheService.getItem(uri);
							if (cacheItem.cached)
							{
								if (allowStreaming && host.isCachedFileAvailable(cacheItem.fileName))
									continue;
								//mark cached item as not cached 
								host.cacheService.setItemFlag(uri, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (allowStreaming && host.isCachedFileAvailable(cacheItem.fileName))
									host.cacheService.setItemFlag(uri, true);
								else
									host.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
							}
							dirty = true;
						}
					}
				}
			}
			else if (host.playlist != null)
			{
				AudioCacheService service = host.cacheService;
			}
			// The boxed flag is unboxed in onPostExecute.
			return new Boolean(dirty);
		}

		@Override
		protected final void onPostExecute(Object object)
		{
			Boolean dirty = (Boolean)object;
			
			// The list is redrawn only for a pass that finished and changed something.
			if (!isCancelled() && dirty && host.recyclerView != null)
			{
				RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Play sends the playlist and its current index (0 without a playlist); pause and stop forward
	 * to the service. Previous and next go through the service when it plays this playlist, else
	 * they only move the local current index and redraw. Shuffle toggles the saved order, and
	 * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;
		
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev130378.app232694.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				playIntent.putExtra("com.mivorio.dev130378.app232694.extra.PLAYER_TYPE", 3);
				startService(playIntent);
				
				getEventName();
				getActivityTitleForAnalytics();
	        	Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Radio32428");
			}
		}
		else if (id == R.id.pause)
		{
	    	if (audioService != null)
	    	{
	    		Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	        	startService(pauseIntent);
	    	}
		}
		else if (id == R.id.stop)
    	{
	    	if (audioService != null)
	    	{
	    		Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	        	startService(stopIntent);
	    	}
    	}
		else if (id == R.id.prev)
    	{
	    	// isPlaylistPlaying being true guarantees audioService is non-null here.
	    	if (isPlaylistPlaying())
	    	{
		    	Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
		    	startService(prevIntent);
	    	}
	    	else
	    	{
	    		if (playlist != null)
				{
	    			playlist.previous();
	    			
	    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    			if (adapter != null)
	    				adapter.notifyDataSetChanged();
				}
				else
				{
					//no playlist
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
	    	}
    	}
		else if (id == R.id.next)
    	{
	    	if (isPlaylistPlaying())
	    	{
		    	Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
		    	startService(nextIntent);
	    	}
	    	else
	    	{
	    		if (playlist != null)
				{
	    			playlist.next(Playlist.Advance.MANUAL);
	    			
	    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    			if (adapter != null)
	    				adapter.notifyDataSetChanged();
				}
				else
				{
					//no playlist
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
	    	}
    	}
		else if (id == R.id.indicator_shuffle)
		{
			// getPlaylistMode reads the stored order first, so the toggle follows what was last
			// saved.
			if (getPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) 
		{
			// A missing playlist counts as OFF, so a tap then sets ONE_TRACK on the service and in
			// preferences only.
			switch(playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}
	
	//Constants for context menu grouping
	protected static final int RINGTONE_OPTION = 1;
	protected static final int NOTIFICATION_SOUND_OPTION = 2;
	protected static final int ALARM_SOUND_OPTION = 3;
	protected static final int SHARE_OPTION = 4;
	/**
	 * Group ids for the switch in onContextItemSelected; they must differ from one another, which
	 * the compiler enforces for case labels.
	 */
	protected static final int GROUP_TRACK_INFO = 6;
	protected static final int PLAY_FROM_CACHE_OPTION = 11;
	protected static final int CACHE_OPTION = 12;
	protected static final int PAUSE_CACHE_OPTION = 13;

	protected static final int PLAY_STREAM_OPTION = 14; 
	protected static final int PLAY_OPTION = 15; 
	protected static final int PAUSE_STREAM_OPTION = 16; 
	protected static final int STOP_STREAM_OPTION = 17; 
	protected static final int RESET_POSITION_OPTION = 18;
	
	protected static final int DELETE_CACHE_OPTION = 19;
    
}
