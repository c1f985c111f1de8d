/*
 * Drives a radio playlist screen: it shows the tracks in a RecyclerView, binds to AudioService and
 * controls playback by sending it Intents whose actions come from the service itself. The playlist
 * is either built at once from resource arrays or, when expandable, loaded and expanded by
 * Radio83828_PlaylistManager, whose results come back as local broadcasts. Those broadcasts, plus
 * the audio and ringtone service broadcasts, are received through receivers registered in onStart
 * and removed in onStop. The activity's playlist and the service's playlist are compared with
 * isSameAs, and the activity adopts or hands over playlist objects so both stay in step. Around
 * this sit a track-info dialog fed by asynchronous metadata tasks, a permission chain for setting
 * tones, and state saved to preferences and to the instance bundle so it survives recreation.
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
import android.support.v4.content.LocalBroadcastManager;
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
 * Acts as its own click listener for the transport buttons, and as the adapter's row-click and row
 * context-menu listener, so all user input ends up in methods of this class.
 */
public class Radio83828 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener
{
	/**
	 * Static, so one checker is shared by every instance of this screen; only isParentReachable
	 * reads it.
	 */
	private static MivorioActivity.ParentChecker sharedHelper = new MivorioActivity.ParentChecker();
	private static boolean sharedFlag = true;

	/**
	 * Returns "radio_event", built by lowercasing the fixed prefix before appending the suffix.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared checker whether a parent screen can be reached, passing this activity
		// and the "material" key.
		return sharedHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The candidate parent activity class names come from a string-array resource, not from
		// code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio83828_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView() {
		// Uses the shared audio layout; the radio-specific control bar is put into its ViewStub
		// later, in onCreate.
		setContentView(R.layout.audio_main);
	}

	// ------------------------------------------------------------------
	//
	//   Member variables
	//
	// ------------------------------------------------------------------

	int accentColor = -1;
	/**
	 * The playlist this screen shows. It is replaced by the playlist manager's broadcasts, and can
	 * become the very object the audio service holds when both describe the same list.
	 */
	private Playlist playlist;
	/**
	 * Together with pendingRingtoneType it remembers a tone request across permission prompts; -1
	 * in either field means no request is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	/**
	 * Set when the binder connects and cleared in onDestroy; every use checks it for null because
	 * clicks can arrive before the connection.
	 */
	private AudioService audioService;
	/**
	 * Filled only by cacheServiceConnection; the context-menu actions fall back to starting
	 * AudioCacheService with an Intent when this is null.
	 */
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Re-read from PodcastPreferences on every onStart, so a change made on another screen takes
	 * effect when the user returns.
	 */
	private PlayerPreference playerMode = PlayerPreference.STREAM;
	/**
	 * Created lazily by showToast and then reused, so a new message replaces the one on screen
	 * instead of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Initial values are placeholders that applyThemeColor overwrites from the theme or from the
	 * toolbar swatch.
	 */
	private int themeColor = -536870913, tintColor = -536870913;
	private boolean cacheServiceBound;
	/**
	 * Inflated in onCreateDialog and kept so that onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's text, saved in the bundle and reapplied when the dialog
	 * is prepared again after recreation.
	 */
	int trackInfoScrollY;
	/**
	 * Cancelled and cleared in onStop so a background pass never outlives the visible screen.
	 */
	private CacheSyncTask cacheSyncTask;

	private int toolbarColor;

	/**
	 * Managed-dialog id of the track info dialog; it must differ from TRACK_INFO_PROGRESS_ID (3)
	 * because both go through the same onCreateDialog switch.
	 */
	private static final int INFO_DIALOG_ID = 2;

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			// Play hands the activity's playlist to the service first, so the index in the Intent
			// refers to this list; with no playlist the index falls back to 0.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					// The player type is stored on the service and also sent as an extra, so the
					// value is known both before and while the service handles the Intent.
					audioService.playerType = 3;

					// Addressing the Intent to the service's own class with its play action makes
					// startService deliver it to the running service rather than create a binding.
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra(
							"com.mivorio.dev130378.app232694.extra.TRACK_INDEX",
							trackIndex);

					intent.putExtra(
							"com.mivorio.dev130378.app232694.extra.PLAYER_TYPE",
							3);

					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio83828");
				}
				// Without a bound service the tap is ignored, since there is no service action to
				// build the Intent from.
				return;
			}

			if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				return;
			}

			if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				return;
			}

			if (id == R.id.prev)
			{
				// When the service is playing this playlist, the service moves to the previous
				// track; otherwise only the local cursor moves and the list is redrawn so the
				// highlighted row changes without starting playback.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();

						// recyclerView is set in onCreate and dereferenced here without a check,
						// so this branch relies on onCreate having run.
						RecyclerView rv = recyclerView;
						RecyclerView.Adapter adapter = rv.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				return;
			}

			if (id == R.id.next)
			{
				// Same split as previous: the service advances while it plays this list; otherwise
				// the local cursor advances with MANUAL so the playlist can tell a user skip from
				// an automatic advance.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.Advance.MANUAL);

						RecyclerView rv = recyclerView;
						RecyclerView.Adapter adapter = rv.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				return;
			}

			if (id == R.id.indicator_shuffle) {
				// The current order comes from getPlaylistMode, which prefers the saved preference
				// over the playlist's own field, so the toggle follows what the user last chose.
				Playlist.PlayOrder order = getPlaylistMode();

				// Only SEQUENTIAL switches to SHUFFLE; any other order switches back to
				// SEQUENTIAL.
				if (order == Playlist.PlayOrder.SEQUENTIAL) {
					setPlaylistMode(Playlist.PlayOrder.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				return;
			}

			if (id == R.id.indicator_repeat) {
				// With no playlist or no repeat mode the cycle starts from OFF, so the first tap
				// chooses ONE_TRACK.
				Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
						? playlist.repeatMode : Playlist.RepeatMode.OFF;

				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast that
				// names the new mode.
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Taken before anything else because onStart registers all three receivers through this
		// manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Layout
		setToolbarTitle(R.string.Radio83828_activity_title);
		// The stub is replaced by the radio control bar; the buttons looked up below live inside
		// that layout, so the inflate has to come first.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With -1 the inflated root keeps the id given in its own layout instead of receiving
			// a new one.
			stub.setInflatedId(-1);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Each button is searched for only if not already cached, and click handling is wired to
		// this activity's onClick.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The list view must exist in the layout; later code uses it without null checks.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the accent colour as not yet resolved, so it is fetched from AppUtils once per
		// instance.
		if (accentColor == -1) {
			accentColor = AppUtils.getAccentColor(this);
		}
		boolean showingTrackInfo = false;
		if (savedInstanceState != null)
		{
			// Writes both the field and the local copy; the local is then forced true when a
			// track-info lookup was in progress, because the progress dialog will reopen.
			this.showingTrackInfo = showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null)
			{
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			// Defaults to 0, so the dialog opens at the top when no offset was saved.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the restored status text back into the title view, which is otherwise only
			// filled by service broadcasts.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// AutoPlayTrack is read only on a fresh launch; after recreation the bundle path is taken,
		// so a rotation does not start the track again. -1 means no track was requested.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra(
					"AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is neither loading nor expanding, this screen decides how to obtain the
		// playlist; otherwise it waits for the manager's broadcast.
		if (!Radio83828_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio83828_track_types,
					R.array.Radio83828_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Expandable lists are loaded from the saved JSON, accepting a copy up to 24 * 60
				// * 60 * 1000 = 86,400,000 ms old; if the info dialog was showing in either flag,
				// 0 is passed instead.
				loadPlaylist(!this.showingTrackInfo && !showingTrackInfo
						? (24 * 60 * 60 * 1000) : 0);
			} else {
				// Fixed lists are built at once from four parallel resource arrays (files, titles,
				// descriptions, types), so no manager round trip is needed.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.name =
						"Radio83828/radio_playlist_232694_130378_83828";
				Playlist.PlaylistExpander loaded = expander.loadTracks(this,
						R.array.Radio83828_track_files,
						R.array.Radio83828_track_titles,
						R.array.Radio83828_track_descriptions,
						R.array.Radio83828_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.playOrder = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				// The playlist id is this activity's class name; the download-and-play path sends
				// this id to the audio service.
				loaded.id = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistAdapter();
			}
		} else {
			// Only on a fresh start are the flags recomputed; after recreation they come from the
			// bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist
						.isExpandable(this,
								R.array.Radio83828_track_types,
								R.array.Radio83828_track_files);
			}

			// Resumes the refresh spinner for an expansion that was running before this instance
			// was created.
			if (Radio83828_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}

		}

		// Makes the hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);

		// "window" is the value of Context.WINDOW_SERVICE; the rotation is kept in a field.
		Display display = ((WindowManager) getSystemService("window"))
				.getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// -1 makes applyThemeColor take the text colour of the toolbar theme until a swatch
		// arrives.
		applyThemeColor(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int primaryDarkColor) {

		// -1 means the swatch has no vibrant colour; the control bar keeps its colour in that
		// case.
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		// A primaryDarkColor of -1 makes applyThemeColor fall back to the theme colour, the same
		// way as at startup.
		applyThemeColor(primaryDarkColor);
	}

	private void applyThemeColor(int color) {
		// -1 is the sentinel for using the theme. If the toolbar_theme attribute resolves to 0,
		// themeColor keeps its previous value.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				themeColor = color;
			}
		} else {
			themeColor = color;
		}

		// tintColor starts equal to themeColor and is replaced by a secondary colour derived from
		// it when the attribute resolves; only themeColor is applied to the views below.
		tintColor = themeColor;

		int popupTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (popupTheme != 0) {
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, popupTheme), themeColor);
		}

		ImageView ib = (ImageView) findViewById(R.id.play);
		if (ib != null) {
			// SRC_IN keeps each icon's shape and alpha but paints it in the single theme colour,
			// for example an opaque icon drawn with the colour passed from the swatch.
			ib.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ib = (ImageView) findViewById(R.id.pause);
		if (ib != null) {
			ib.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}
		ib = (ImageView) findViewById(R.id.stop);
		if (ib != null) {
			ib.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void loadPlaylist(long maxAge)
	{
		// The manager does the load in the background and answers with PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED, handled by PlaylistManagerReceiver; maxAge is in milliseconds.
		Intent intent = new Intent(
				"com.mivorio.dev130378.app232694.Radio83828.PlaylistManager.action.LOAD",
				null, this, Radio83828_PlaylistManager.class);

		intent.putExtra(
				"com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME",
				"Radio83828_playlist.json");
		intent.putExtra(
				"com.mivorio.dev130378.app232694.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);

		startService(intent);
	}


	// ------------------------------------------------------------------
	//
	//   Dialog creation
	//
	// ------------------------------------------------------------------

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Managed dialogs: each is built once per id and then refreshed by onPrepareDialog every
		// time showDialog is called.
		switch (id)
		{
		case INFO_DIALOG_ID:
			// The view is kept in a field so onPrepareDialog can fill it and onSaveInstanceState
			// can read its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
					null);
			Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this).
					setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,
										int which)
								{
									// OK and cancel both clear the flag, so a recreated activity
									// does not reopen a dialog the user already closed.
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();
			return dialog;

		case TRACK_INFO_PROGRESS_ID:
			// The spinner dialog; the fetch itself starts in onPrepareDialog, not here.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops the fetch and removes the dialog, so the next request
					// builds a fresh one whose prepare step starts a new lookup.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackItem = null;
						removeDialog(TRACK_INFO_PROGRESS_ID);
					}
				}
			});
			return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == INFO_DIALOG_ID)
		{
			// Nothing is filled unless the dialog is meant to be showing and its view exists.
			if (!showingTrackInfo || trackInfoView == null)
			{
				return;
			}

			TextView titleView = (TextView) trackInfoView
					.findViewById(R.id.title_text);
			if (titleView != null)
			{
				// An empty or missing title shows a placeholder string instead of a blank line.
				titleView.setText(trackInfoTitle != null
						&& trackInfoTitle.length() > 0 ? trackInfoTitle
								: getString(R.string.track_has_no_title));
			}

			// Each of the five sections (artist, album, year, shoutcast, description) is a
			// heading, a rule and a text view, all three shown only when the value is non-empty.
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View hr = trackInfoView.findViewById(R.id.artist_line);
			TextView textView = (TextView) trackInfoView
					.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}
				if (hr != null)
				{
					hr.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}
				if (hr != null)
				{
					hr.setVisibility(View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			hr = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}
				if (hr != null)
				{
					hr.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}
				if (hr != null)
				{
					hr.setVisibility(View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			hr = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}
				if (hr != null)
				{
					hr.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}
				if (hr != null)
				{
					hr.setVisibility(View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			hr = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView
					.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}
				if (hr != null)
				{
					hr.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}
				if (hr != null)
				{
					hr.setVisibility(View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			hr = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView
					.findViewById(R.id.description_text);
			if (trackInfoDescription != null
					&& trackInfoDescription.length() > 0)
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}
				if (hr != null)
				{
					hr.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// Posting the scroll defers it until after the new text is laid out, so
						// the restored offset is not applied to an empty view.
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}
				if (hr != null)
				{
					hr.setVisibility(View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}
		} else if (id == TRACK_INFO_PROGRESS_ID) {
			// Preparing the progress dialog is what starts the lookup, which also happens when the
			// dialog is restored after recreation with gettingTrackItem read from the bundle.
			final AudioItem item = gettingTrackItem;
			if (item != null) {
				// Live streams get listener statistics from the network, unless the same url
				// failed last time, in which case the dialog opens at once with empty stats.
				if (item.type.isLiveStream()) {
					if (isNewTrackInfo(item.url)) {
						gettingTrackItem = item;
						MetadataCallback listener = new MetadataCallback() {
							@Override
							public void onStatsDownloaded(ListenerStats stats) {
								showTrackInfo(item, stats);
							}

							// A failure stores the url, so isNewTrackInfo returns false for it and
							// the next request skips the network.
							@Override
							public void onError(String url, int code) {
								// Remember the failing stream so it is not queried again.
								lastBadHtml = item.url;
							}

							@Override
							public void onMetadataLoaded(TrackMetadata metadata) {
							}
						};

						MetadataFetchTask task = new MetadataFetchTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.url });
						return;
					}
					showTrackInfo(item, ListenerStats.empty());
					return;
				}
				// Non-stream items are read for tag metadata instead; a null result still opens
				// the dialog with just the item's title.
				gettingTrackItem = item;
				MetadataCallback listener = new MetadataCallback() {
					@Override
					public void onStatsDownloaded(ListenerStats stats) {
					}

					@Override
					public void onError(String url, int code) {
					}

					@Override
					public void onMetadataLoaded(TrackMetadata metadata) {
						if (metadata == null) {
							showTrackInfo(item, null);
							return;
						}
						// Request state is cleared before the spinner is removed, then the tag
						// values fill the dialog; shoutcast is set empty so its section is hidden.
						trackInfoTask = null;
						gettingTrackItem = null;
						removeDialog(TRACK_INFO_PROGRESS_ID);
						trackInfoTitle = metadata.title;
						trackInfoAlbum = metadata.album;
						trackInfoArtist = metadata.artist;
						trackInfoYear = metadata.year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(INFO_DIALOG_ID);
					}
				};

				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					this.trackInfoTask = task;
					try {
						String resourceFilename = item.url;
						// The asset path is prefixed with the playlist folder when it has one:
						// folder "radio" and url "a.mp3" open "radio/a.mp3"; an empty or null
						// folder opens "a.mp3".
						String folderName = (this.playlist != null) ? this.playlist.folder : null;
						String assetFilename = folderName != null && !"".equals(folderName)
								? folderName + "/" + resourceFilename
								: resourceFilename;
						// openFd throws IOException when the asset is missing or cannot be opened
						// as a descriptor; that case falls back to a title-only dialog posted to
						// the UI handler.
						AssetFileDescriptor afd = getAssets().openFd(
								assetFilename);
						task.execute(new AssetFileDescriptor[] { afd });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, null);
								}
							});
						}
						return;
					}
				}

				// Any other item is read from its url by FileInfoTask.
				FileInfoTask task = new FileInfoTask(listener);
				this.trackInfoTask = task;
				task.execute(new String[] { item.url });
				return;
			}

			// No item to look up: a runnable is posted and the case is logged to analytics.
			if (uiHandler != null) {
				uiHandler.post(new Radio83828$18(this));
			}
			Analytics.logAction("Radio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	// ------------------------------------------------------------------
	//
	//   Activity lifecycle
	//
	// ------------------------------------------------------------------

	@Override
	protected void onStart() {
		super.onStart();

		// Re-read on each start so a preference changed elsewhere applies as soon as the user
		// returns.
		playerMode = PodcastPreferences.getPlayerPreference(this);

		// serviceStarted stops a second bindService while the first connection callback is still
		// pending; both flags are reset in onStop. BIND_AUTO_CREATE creates the service if it is
		// not running.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent intent = new Intent(
					"com.mivorio.dev130378.app232694.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra(
					"com.mivorio.dev130378.app232694.extra.PLAYER_TYPE",
					3);
			bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only while its field is null, and onStop
		// unregisters it and clears the field, so onStart and onStop stay paired.
		if (audioServiceReceiver == null) {
			IntentFilter localIntentFilter = new IntentFilter(
					"com.mivorio.dev130378.app232694.broadcast.STATE_CHANGED");
			localIntentFilter
					.addAction("com.mivorio.dev130378.app232694.broadcast.NOW_PLAYING_TEXT_CHANGED");
			localIntentFilter
					.addAction("com.mivorio.dev130378.app232694.broadcast.POSITION_CHANGED");
			localIntentFilter
					.addAction("com.mivorio.dev130378.app232694.broadcast.TRACK_CHANGED");
			localIntentFilter
					.addAction("com.mivorio.dev130378.app232694.broadcast.ERROR");
			localIntentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						localIntentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter localIntentFilter = new IntentFilter(
					"com.mivorio.dev130378.app232694.SetRingtoneService.RINGTONE_SET");
			localIntentFilter
					.addAction("com.mivorio.dev130378.app232694.SetRingtoneService.ERROR");
			localIntentFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, localIntentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter localIntentFilter = new IntentFilter(
					"com.mivorio.dev130378.app232694.Radio83828.PlaylistManager.broadcast.PLAYLIST_LOADED");
			localIntentFilter
					.addAction("com.mivorio.dev130378.app232694.Radio83828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			localIntentFilter
					.addAction("com.mivorio.dev130378.app232694.Radio83828.PlaylistManager.broadcast.PLAYLIST_SAVED");
			localIntentFilter
					.addAction("com.mivorio.dev130378.app232694.Radio83828.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			localIntentFilter
					.addAction("com.mivorio.dev130378.app232694.Radio83828.PlaylistManager.broadcast.ERROR");
			localIntentFilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, localIntentFilter);
			}
		}

		// Brings the buttons and time display in line with the service if it is already bound.
		refreshPlaybackUi();
	}

	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run there.
	 */
	private final Handler uiHandler = new Handler();
	private int rotation = -1;
	/**
	 * Index to play once the service connects; -1 means none.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The service instance is obtained through the ServiceBinder's serviceRef.
			audioService = ((AudioService) ((ServiceBinder) binder).serviceRef
					.get());
			serviceBound = true;

			isTimeDisplayEnabled();
			refreshPlaybackUi();

			// If the service is paused on this playlist, the time display starts blinking.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTask != null) {
					blinkTask.start();
				}
			}

			if (playlist != null && audioService != null) {

				// Compare the new and existing playlists.
				Playlist servicePlaylist = audioService
						.getPlaylist();
				// A non-empty service playlist that isSameAs this one is adopted, so the screen
				// and the service share one object and its current index; a different non-empty
				// list is left alone.
				if (servicePlaylist != null
						&& servicePlaylist
						.size() != 0) {
					// Sync the lists.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;

						audioService.playerType = 3;
						audioService.setAutoResume(isCachingEnabled());
						isCachingEnabled();

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// An empty or missing service playlist is replaced by this screen's list, so
					// the transport buttons act on it.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(isCachingEnabled());
				}
				isCachingEnabled();

				// An explicit auto-play index wins over the pending flag; returning here stops
				// both from playing.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = ((AudioCacheService) ((ServiceBinder) binder).serviceRef
					.get());
			cacheServiceBound = true;

			// Switches the cache service to the shared cache file and asks it to merge in this
			// screen's own cache file.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestMergeAndDelete("Radio83828_cache.dat");
			isCachingEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			activeTrackTask = null;
			isCachingEnabled();
		}
	};


	@Override
	protected void onStop() {
		super.onStop();

		// Save state.
		if (playlistExpandable == true &&
				!Radio83828_PlaylistManager.isSavingOrExpanding(this)) {
			// Expandable playlists are written back through the manager unless it is already
			// saving or expanding.
			savePlaylistToService();
		}

		// Cancelled so the sync pass does not keep updating records after the screen has gone.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding resets both flags so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached views are dropped so they are looked up again; a null title view also lets
		// refreshPlaybackUi reload the now-playing text.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// Stops an unfinished metadata lookup so its callback cannot open a dialog on a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Reloads the content ad into the same container used in onCreate.
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton, stopButton;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	/**
	 * statusText is stored even when the view is missing, so onSaveInstanceState still keeps the
	 * last title.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}
	private SeekBar seekBar;
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Polls the service every 1000 ms while it plays and reposts itself on whichever view
			// is present; it stops once the service is not playing.
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					// A position of -1 means no position is known, so the label shows "0:00".
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					// Without a seek bar the time label alone is updated and hosts the next
					// repost.
					isTimeDisplayEnabled();
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};


	/**
	 * Receives the ringtone service's result broadcasts; both the success and the error action
	 * return without changing the screen.
	 */
	public class SetRingtoneReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app232694.SetRingtoneService.RINGTONE_SET"
					.equals(action))
			{
				return;
			}

			if ("com.mivorio.dev130378.app232694.SetRingtoneService.ERROR"
					.equals(action))
			{
				return;
			}
		}
	}


	/**
	 * The second argument is the playlist index chosen in the context menu. Both values are stored
	 * first because the permission prompts finish later, in onRequestPermissionsResult or a dialog
	 * callback.
	 */
	private void setRingtoneWithPermission(int requestCode, int type) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = type;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") !=
				PackageManager.PERMISSION_GRANTED) {

			// When the system says a rationale should be shown, a dialog explains the need before
			// the request is made again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				// Explain why the permission is needed before asking again.

				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The pending code is read because this callback runs
										// after the dialog is answered.
										ActivityCompat.requestPermissions(Radio83828.this,
												new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Any answer other than OK drops the pending request.
										pendingRequestCode = -1;
										pendingRingtoneType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});

			} else {

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);

			}
		} else {

			// Permission has already been granted

			switch (requestCode) {
				case CONTEXT_SET_RINGTONE:
					setAsRingtoneOrSound(type, RingtoneManager.TYPE_RINGTONE);
					break;

				case CONTEXT_SET_NOTIFICATION_SOUND:
					setAsRingtoneOrSound(type, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case CONTEXT_SET_ALARM_SOUND:
					setAsRingtoneOrSound(type, RingtoneManager.TYPE_ALARM);
					break;
			}

			// The request was handled now, so nothing stays pending.
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Gives the user-visible name of a tone type for error toasts; any type other than ringtone,
	 * notification or alarm throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}



	/**
	 * Context-menu group ids: the group carries the action and the item id carries the playlist
	 * position. The first three values equal the permission request codes further down.
	 */
	private static final int CONTEXT_SET_RINGTONE = 1;
	private static final int CONTEXT_SET_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_SET_ALARM_SOUND = 3;
	private static final int CONTEXT_SHARE = 4;
	private static final int CONTEXT_TRACK_INFO = 6;
	private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_DOWNLOAD = 12;
	private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_PLAY = 14;
	private static final int CONTEXT_RESUME = 15;
	private static final int CONTEXT_PAUSE = 16;
	private static final int CONTEXT_STOP = 17;
	private static final int CONTEXT_CLEAR_POSITION = 18;
	private static final int CONTEXT_CLEAR_CACHED_TRACK = 19;


	// ------------------------------------------------------------------
	//
	//   Context menu
	//
	// ------------------------------------------------------------------
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// No menu is built for a missing playlist or an out-of-range row.
		if (playlist == null || !playlist.isValidIndex(position))
		{
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// Each entry repeats the row position as its item id so onContextItemSelected can find
			// the track.
			menu.add(CONTEXT_TRACK_INFO, position, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry is offered only on devices with telephony. With the default flags
		// only track info and share are added.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(CONTEXT_SET_RINGTONE, position, 0,
					R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundEnabled) {
			menu.add(CONTEXT_SET_NOTIFICATION_SOUND, position, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled) {
			menu.add(CONTEXT_SET_ALARM_SOUND, position, 0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareItemEnabled) {
			menu.add(CONTEXT_SHARE, position, 0,
					R.string.audio_context_menu_share);
		}
	}

	// ------------------------------------------------------------------
	//
	//   Option/context menu selection handling
	//
	// ------------------------------------------------------------------
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist position; -1 is not a row entry and goes to the superclass.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent;
		boolean update = false;

		switch (item.getGroupId()) {
			case CONTEXT_SET_RINGTONE:
				if (ringtoneEnabled) {
					// Setting a tone needs two grants: system-settings write access on API 23 and
					// above, then storage; the settings screen is shown first when it is missing.
					if (canWriteSettings()) {
						setRingtoneWithPermission(CONTEXT_SET_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(CONTEXT_SET_RINGTONE, index);
					}
					return true;
				}
				break;

			case CONTEXT_SET_NOTIFICATION_SOUND:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(CONTEXT_SET_NOTIFICATION_SOUND, index);
					} else {
						requestWriteSettingsPermission(CONTEXT_SET_NOTIFICATION_SOUND,
								index);
					}
					return true;
				}
				break;

			case CONTEXT_SET_ALARM_SOUND:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(CONTEXT_SET_ALARM_SOUND, index);
					} else {
						requestWriteSettingsPermission(CONTEXT_SET_ALARM_SOUND,
								index);
					}
					return true;
				}
				break;

			// Share.
			case CONTEXT_SHARE:
				if (!shareItemEnabled) {
					break;
				}
				int errorMessage = 0;
				String title = "";
				Intent shareIntent = null;
				// Share text is built by describeTrack; a missing playlist or item shows an error
				// toast and nothing is started.
				if (playlist != null) {
					AudioItem info = playlist.getItem(index);
					if (info != null) {
						title = describeTrack(info);
						if (title.length() == 0) {
							title = getString(R.string.listening_to,
									AppUtils.getAppName(this, accentColor));
						}
						shareIntent = new Intent("android.intent.action.SEND");
						shareIntent.setType("text/plain");
						shareIntent.putExtra("android.intent.extra.TEXT", title);
					} else {
						errorMessage = R.string.error_could_not_get_selected_item;
					}
				} else {
					errorMessage = R.string.error_no_playlist;
				}
				if (errorMessage != 0) {
					Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
					return true;
				}
				break;

			// Show track info.
			case CONTEXT_TRACK_INFO:
				if (this.playlist != null) {
					AudioItem trackInfo = this.playlist.getItem(index);
					if (trackInfo != null) {
						// Setting gettingTrackItem before showDialog is what lets onPrepareDialog
						// start the lookup for this track; the entry is consumed even when there
						// is no playlist.
						trackInfo.type.isLiveStream();
						gettingTrackItem = trackInfo;
						showDialog(TRACK_INFO_PROGRESS_ID);
					}
				}
				return true;

			// Download and play
			case CONTEXT_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem targetItem = playlist.getItem(index);
					// Only downloadable items that are not live streams can be cached first.
					if (targetItem != null && targetItem.isDownloadable()
							&& !targetItem.type.isLiveStream()) {
						// A fresh request code per PendingIntent, because PendingIntents that
						// differ only in extras are treated as the same and would reuse the old
						// extras.
						int requestCode = IdGenerator.next();
						PendingIntent pi = null;

						final Playlist playingPlaylist = playlist;
						final String trackTitle = targetItem.title;
						intent = new Intent(
								"com.mivorio.dev130378.app232694.audio.action.PLAY",
								null, this, AudioService.class);
						intent.putExtra(
								"com.mivorio.dev130378.app232694.extra.TRACK_INDEX",
								index);

						intent.putExtra(
								"com.mivorio.dev130378.app232694.extra.PLAYER_TYPE",
								3);

						if (playingPlaylist != null) {
							intent.putExtra(
									"com.mivorio.dev130378.app232694.extra.PLAYLIST_ID",
									playingPlaylist.id);
						}

						intent.putExtra(
								"com.mivorio.dev130378.app232694.extra.PLAYLIST_MANAGER_PREFIX",
								Radio83828_PlaylistManager.getPrefsName());

						if (trackTitle != null && !trackTitle.isEmpty()) {
							intent.putExtra(
									"com.mivorio.dev130378.app232694.extra.TITLE", trackTitle);
						}

						// Lets the audio service reload the playlist if needed.
						Intent reloadIntent = Radio83828_PlaylistManager.createLoadIntent(this,
								"Radio83828_playlist.json");
						PendingIntent piReload = PendingIntent.getService(this, IdGenerator.next(), reloadIntent, 0);

						intent.putExtra(
								"com.mivorio.dev130378.app232694.extra.PLAYLIST_LOAD_INTENT",
								piReload);

						pi = PendingIntent.getService(this, requestCode, intent,
								0);
						if (pi != null) {
							// A bound cache service is asked to queue the download directly,
							// otherwise it is started with the URL and the play PendingIntent as
							// extras.
							AudioCacheService svc = audioCacheService;
							if (svc != null) {
								svc.queueDownload(targetItem.url, false,
										true, pi);
							} else {
								Intent startIntent = new Intent(
										"com.mivorio.dev130378.app232694.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								startIntent.putExtra(
										"com.mivorio.dev130378.app232694.extra.FROM_URI",
										targetItem.url);
								startIntent.putExtra(
										"com.mivorio.dev130378.app232694.extra.AUTOPLAY",
										true);
								startIntent.putExtra(
										"com.mivorio.dev130378.app232694.extra.AUTOPLAY_INTENT",
										pi);
								startService(startIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Radio", "Play", "Radio83828");
							return true;
						}
						// Reached only when no PendingIntent was returned.
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
				}

				break;

			// Download without playing
			case CONTEXT_DOWNLOAD:
				if (playlist != null) {
					AudioItem targetItem = playlist.getItem(index);
					if (targetItem != null && targetItem.isDownloadable()
							&& !targetItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(targetItem.url);
							return true;
						}
						Intent startIntent = new Intent(
								"com.mivorio.dev130378.app232694.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						startIntent.putExtra(
								"com.mivorio.dev130378.app232694.extra.FROM_URI",
								targetItem.url);
						startIntent.putExtra(
								"com.mivorio.dev130378.app232694.extra.AUTOPLAY",
								false);
						startService(startIntent);
						return true;
					}
				}
				break;

			// Cancel download.
			case CONTEXT_CANCEL_DOWNLOAD:
				// Cancelling needs a bound cache service; otherwise the entry falls through to the
				// end, where it is still consumed.
				if (playlist != null && audioCacheService != null) {
					AudioItem targetItem = playlist.getItem(index);
					if (targetItem != null) {
						audioCacheService.cancelDownload(targetItem.url);
						return true;
					}
				}
				break;

			case CONTEXT_PLAY:
			case CONTEXT_RESUME:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio83828");
				return true;

			// Pause
			case CONTEXT_PAUSE:
				// Pause and stop act only when the row is the service's current track of this same
				// playlist; automatic resume is switched off first.
				if (audioService != null && playlist != null && playlist.isSameAs(
						audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoResume(false);

					intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
					return true;
				}
				break;

			// Stop
			case CONTEXT_STOP:
				if (audioService != null && playlist != null && playlist.isSameAs(
						audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoResume(false);

					intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
					return true;
				}
				break;

			// Clear saved position.
			case CONTEXT_CLEAR_POSITION:
				if (audioService != null && playlist != null) {
					// For the track the service is on, playback also seeks to 0; for any other row
					// only the cache record's stored position is cleared.
					if (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPlaybackPosition(playlist.getItemUri(index), 0);
						}
						update = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPlaybackPosition(playlist.getItemUri(index), 0);
						update = true;
					}
					// The list is redrawn so the row's saved position disappears; every case that
					// reaches the end of the switch is still consumed.
					if (update) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			// Delete cached file.
			case CONTEXT_CLEAR_CACHED_TRACK:
				if (playlist != null) {
					AudioItem targetItem = playlist.getItem(index);
					if (targetItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(targetItem.url);
							return true;
						}
						Intent startIntent = new Intent(
								"com.mivorio.dev130378.app232694.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						startIntent.putExtra(
								"com.mivorio.dev130378.app232694.extra.FROM_URI",
								targetItem.url);
						startService(startIntent);
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		// Every group handled above consumes the event, even when its action could not run.
		return true;
	}

	/**
	 * Request codes for the storage prompt; they equal the CONTEXT_SET_* values because
	 * setRingtoneWithPermission passes its context code as the request code.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST = 1;
	private static final int NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
	private static final int ALARM_SOUND_PERMISSION_REQUEST = 3;

	/**
	 * Activity-result code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	// ------------------------------------------------------------------
	//
	//   Options menu handling
	//
	// ------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate menu
		MenuInflater inflater = getMenuInflater();
		// Share is pinned as an always-visible action when enabled and removed otherwise.
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled) {
			final int shareId = R.id.share;
			MenuItem item = menu.findItem(shareId);
			if (item != null) {
				item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			final int shareId = R.id.share;
			menu.removeItem(shareId);
		}
		// The refresh item exists only for expandable playlists; a refresh that began before the
		// menu was built (progressWhenReady) starts its animation now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			int refreshId = R.id.refresh;
			menu.removeItem(refreshId);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * True when the playlist comes from the manager, which enables refresh, save on stop and
	 * reload on restart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when a refresh animation was requested before refreshItem existed, so
	 * onCreateOptionsMenu can start it later.
	 */
	private boolean progressWhenReady;
	private boolean needRefreshAction;
	private MenuItem refreshItem;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Invoked when a menu item is selected.
	 *
	 * @param item
	 *            The menu item that was selected.
	 *
	 * @return boolean Return false to allow normal menu processing to proceed,
	 *         true to consume it here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// true means the item was handled here; false passes it to the superclass.
		boolean update;
		switch (item.getItemId()) {
			// Only shows a toast, whatever is playing.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				update = true;
				break;
			case R.id.shuffle_mode_on:
				// A null message means the mode is changed without a toast.
				setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
				update = false;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
				update = false;
				break;
			case R.id.repeat_mode_off:
				// Repeat items need a playlist; without one they fall through to the superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					update = true;
				} else {
					update = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					update = true;
				} else {
					update = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					update = true;
				} else {
					update = false;
				}
				break;
			case R.id.refresh:
				// Saves the scroll and track state before re-expanding, so refreshPlaylistAdapter
				// can restore them on the new list.
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio83828");
				Analytics.logAction("Radio", "Refresh", null);
				update = true;
				break;
			case R.id.share:
			{
				String title = "";
				// Share prefers the service's now-playing text and appends the current item's web
				// URL; without a track it describes the local current item, and the app name is
				// the last fallback.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(
							getString(R.string.no_track))) {
						title = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isWebUrl()) {
						// A separating space is added only when text is already there, so a lone
						// URL has no leading blank.
						if (title.length() > 0) {
							title += " ";
						}
						title += item1.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					title = describeTrack(playlist.getCurrentItem());
				}
				if (title.length() == 0) {
					title = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
				}
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);
				update = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				update = true;
				break;

			default:
				update = false;
		}

		if (update) {
			return true;
		}
		// Unhandled items return the superclass's answer.
		if (!super.onOptionsItemSelected(item)) {
			return false;
		}
		return true;
	}

	/**
	 * Builds the "listening to" text: title "Song", no album, artist "Band", year "1999" gives
	 * "Song (Band, 1999)"; with none of the three the parentheses are left out, and a web URL is
	 * appended after a space.
	 */
	private String describeTrack(AudioItem trackInfo) {
		String trackTitle = null;
		if (trackInfo != null) {
			String title = trackInfo.title;
			if (title != null && title.length() > 0) {
				String album = trackInfo.album;
				String artist = trackInfo.artist;
				String year = trackInfo.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					title = title + " (";

					if (hasAlbum) {
						title = title + album;
						if (hasArtist) {
							title = title + ", " + artist;
							if (hasYear) {
								title = title + ", " + year;
							}
						} else {
							if (hasYear) {
								title = title + ", " + year;
							}
						}
					} else {
						if (hasArtist) {
							title = title + artist;
							if (hasYear) {
								title = title + ", " + year;
							}
						} else {
							if (hasYear) {
								title = title + year;
							}
						}
					}
					title = title + ")";
				}

				if (trackInfo.isWebUrl()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + trackInfo.url;
				}

				trackTitle = title;
			} else {
				// With no title the URL is used alone; with neither, an empty string goes into the
				// template.
				String uri = trackInfo.url;
				if (uri != null && uri.length() > 0) {
					trackTitle = trackInfo.url;
				}
			}
		}
		if (trackTitle == null) {
			trackTitle = "";
		}
		return getString(R.string.listening_to, trackTitle);
	}

	private void setTimeText(String text) {
		// The label is looked up lazily because onStop drops views and the control bar is inflated
		// late.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Save the playlist position.
		savePlaylistState();

		// Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again.
		retainingInstance = false;

	}

	private boolean retainingInstance;

	/**
	 * Stores the first fully visible row, the player state and the current track in this
	 * activity's private preferences; refreshPlaylistAdapter reads listIndex back.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int index =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1) is returned when no row is fully visible, so the list is saved as
			// scrolled to the top.
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// Save current position in list.
					editor.putInt("listIndex", index);

					// Save playlist state and current index.
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the pause
					// completes.
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to the screen the manager's last status picks the action: EXPANDED expands
		// again, SAVED reloads the JSON copy if under 24 hours old, any other status does nothing.
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus playlistStatus =
					Radio83828_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	private void showTrackInfo(final AudioItem trackInfo,
			final ListenerStats result) {
		// Request state is cleared at once, then the dialog work is posted to the UI handler.
		trackInfoTask = null;
		gettingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(TRACK_INFO_PROGRESS_ID);

					String status = "";
					// null or the shared empty stats object, compared by reference, give a
					// title-only dialog with no status text.
					if (result == null || result == ListenerStats.empty()) {
						trackInfoTitle = trackInfo.title;
					} else {
						String newLine = System.getProperty("line.separator");
						// With a song title the dialog title becomes the station title, a blank
						// line and the song; the status text then lists online state, current and
						// unique listeners, peak, maximum and bitrate on separate lines.
						trackInfoTitle = result.getSongTitle().length() > 0
								? trackInfo.title + newLine + newLine + result.getSongTitle()
								: trackInfo.title;
						status = getString(result.online == 0
								? R.string.metadata_status_offline :
								R.string.metadata_status_online) + newLine
								+ getString(R.string.metadata_current_listeners,
										result.currentListeners,
										result.uniqueListeners) + newLine
								+ getString(R.string.metadata_peak_listeners,
										result.peakListeners) + newLine
								+ getString(R.string.metadata_max_listeners,
										result.maxListeners) + newLine
								+ getString(R.string.metadata_bitrate,
										result.bitrate);
					}

					trackInfoShoutcast = status;
					// Artist, album and year are emptied so those sections stay hidden for
					// streams.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackInfo.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(INFO_DIALOG_ID);
					// The log records whether the url is not the last failing one.
					Analytics.logAction("Radio", "Show Track Info", isNewTrackInfo(trackInfo.url) ?
									"Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once; later calls only swap its playlist, so the view keeps its
		// state.
		if (recyclerView.getAdapter() == null) {
			recyclerView
					.setAdapter(new PlaylistAdapter(this,
							this, this, playlist, R.layout.audio_list_row_radio83828));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls back to the row saved by savePlaylistState, or to the top when none was
			// saved.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager
						.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null)
		{
			// The requested track plays only if the service is stopped, or paused on a different
			// playlist, so it never interrupts this list: autoPlayTrack 2 with the service paused
			// on this list is dropped and reset to -1.
			if (this.autoPlayTrack >= 0)
			{
				boolean equal = playlist
						.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !equal)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					// Without a pending auto-play the method ends here and leaves the flags
					// untouched.
					return;
				}
				boolean equal = playlist
						.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !equal)) {

					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private static final int TRACK_INFO_PROGRESS_ID = 3;

	/**
	 * A saved preference wins, then the playlist's order, then the service's, then SEQUENTIAL.
	 * Enum.valueOf throws IllegalArgumentException for a stored name that is not a constant.
	 */
	private Playlist.PlayOrder getPlaylistMode() {
		Playlist.PlayOrder mode = null;
		String savedMode = getPlaybackPrefs().getString("PLAYLIST_MODE", null);
		if (savedMode != null) {
			mode = Playlist.PlayOrder.valueOf(savedMode);
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.playOrder;
			}
			if (audioService != null) {
				return audioService.getPlayOrder();
			}
			mode = Playlist.PlayOrder.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * A named preferences file, separate from the per-activity file used for scroll and track
	 * state.
	 */
	private SharedPreferences getPlaybackPrefs() {
		return this.getSharedPreferences(
				"com.mivorio.dev130378.app232694.AudioActivity", Context.MODE_PRIVATE);
	}


	/**
	 * The order is set on both the local and the service playlist, which may be one object, and
	 * saved so getPlaylistMode returns it later.
	 */
	private void setPlaylistMode(Playlist.PlayOrder order, String message) {
		if (playlist != null) {
			playlist.playOrder = order;
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.playOrder = order;
		}

		// Save preference.
		SharedPreferences prefs = getPlaybackPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private static Playlist.RepeatMode getRepeatModeDefault() {
		// Loaded and expanded playlists are always reset to this mode.
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Sets the mode on the service and the local playlist and saves it under REPEAT_MODE; a null
	 * or empty message gives no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Save preference.
		SharedPreferences prefs = getPlaybackPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				// Made with empty text and filled just before showing, so one Toast object serves
				// every message.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void savePlaylistToService() {
		Intent intent = new Intent(
				"com.mivorio.dev130378.app232694.Radio83828.PlaylistManager.action.SAVE",
				null, this, Radio83828_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME",
				"Radio83828_playlist.json");

		// The playlist is handed to the manager through its static holder before the SAVE Intent
		// is started, because the Intent carries only the file name.
		Radio83828_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// Keeps the audio service playlist in step with a newly loaded playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service holds a playlist that does not match the current one but isSameAs the new
		// one, the track being played is carried over to the new object before it is handed to the
		// service.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoadedStatic();
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						// A service playlist for some other list stays in place; the new playlist
						// is not handed over.
						return;
					}
					// The service's index is kept only if it still points at the item being
					// played; otherwise the item is searched in the new list, first as an item,
					// then by url. Example: playing the item at index 4, found at index 6 of the
					// new list, gives index 6.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							index = newPlaylist.indexOf(currentTrack);
							if (index == -1) {
								index = newPlaylist.indexOf(currentTrack.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state so the adapter shows the
				// right row state.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	public class PlaylistManagerReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app232694.Radio83828.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Worked out before the playlist is replaced, so the comparison uses the old list;
				// a service with no playlist counts as playing this one.
				boolean playingThisPlaylist = audioService != null &&
						(audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.PlayOrder playOrder = getPlaylistMode();
				Playlist p = Radio83828_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					// Adopts the manager's playlist and resets repeat and order, then syncs the
					// service, redraws the list and saves it back through the manager.
					playlist = p;

					// Reset playlist properties.
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;

					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					savePlaylistToService();

					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isSeekingEnabled();
					isTimeDisplayEnabled();
					refreshPlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
					isCachingEnabled();
				}
				return;
			}
			if ("com.mivorio.dev130378.app232694.Radio83828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved copy could be loaded, so the list is rebuilt from the resource arrays.
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev130378.app232694.Radio83828.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same handling as a load, except the result is not saved again here and the
				// refresh spinner is stopped afterwards.
				boolean playingThisPlaylist = audioService != null &&
						(audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.PlayOrder order = getPlaylistMode();
				Playlist p = Radio83828_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;

					// Reset playlist properties.
					playlist.repeatMode = repeatMode;
					playlist.playOrder = order;

					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCachingEnabled();
				}
				stopRefreshAnimation();
				return;
			}

			if (!"com.mivorio.dev130378.app232694.Radio83828.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.mivorio.dev130378.app232694.Radio83828.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The status extra is parsed with valueOf; only ERROR_EXPANDING changes the
				// screen, by stopping the spinner.
				String errorString = intent.getStringExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.STATUS");
				if (errorString != null) {
					PlaylistStatus ps = PlaylistStatus.valueOf(errorString);
					switch (ps) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							return;
						default:
							return;
					}
				}
			}
		}
	}
	public class AudioServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored while the service plays some other list, so this screen never
			// shows another list's state.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev130378.app232694.broadcast.STATE_CHANGED"
					.equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev130378.app232694.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(stateString);
				switch (state) {
					// Paused shows the play button and starts blinking the time label.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTask != null) {
							blinkTask.start();
						}
						break;

					case Stopped:
						// Stopped resets the seek bar and time to zero, stops blinking, and clears
						// the title unless it already shows the no-track text.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTask != null && timeCurrentView != null) {
							blinkTask.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null) {
							if (!statusText
									.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
						}
						break;

					case Playing:
						// Playing refreshes the display from the service and shows the pause
						// button with the time label steady.
						isSeekingEnabled();
						isTimeDisplayEnabled();
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTask != null && timeCurrentView != null) {
							blinkTask.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

				case Preparing:
						// Preparing shows the service's now-playing text and resets the position
						// to zero while the pause button is shown.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTask != null && timeCurrentView != null) {
							blinkTask.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					default:
						break;
				}

				// Every state change redraws the list so row highlights follow the service.
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.mivorio.dev130378.app232694.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 when missing.
					int seekPosition = intent.getIntExtra(
							"com.mivorio.dev130378.app232694.extra.SEEK_POSITION",
							0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					isTimeDisplayEnabled();
					int seekPosition = intent.getIntExtra(
							"com.mivorio.dev130378.app232694.extra.SEEK_POSITION",
							0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				return;
			}

			if ("com.mivorio.dev130378.app232694.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				isNowPlayingTextEnabled();
				String newStatusText = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track string; while stopped, any new text is blanked
				// unless the title already shows the no-track string.
				if (newStatusText != null && newStatusText.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText
							.equals(getString(R.string.no_track))) {
						newStatusText = "";
					}
				} else {
					newStatusText = getString(R.string.no_track);
				}
				setTrackTitle(newStatusText);
				return;
			}

			if ("com.mivorio.dev130378.app232694.broadcast.TRACK_CHANGED".equals(
					action)) {
				return;
			}

			if ("com.mivorio.dev130378.app232694.broadcast.ERROR".equals(
					action)) {
				String message = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.ERROR_MESSAGE");
				// Errors are shown in the title line, not in a toast.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			isCachingEnabled();
		}
	}

	private void playTrack(int index)
	{
		// The local cursor moves before the checks, so even when nothing plays the list remembers
		// the chosen row.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		AudioItem track = adapter != null
				? (AudioItem) adapter.getItem(index) : null;
		// Plays nothing without an adapter item or a bound service.
		if (track == null || audioService == null)
		{
			return;
		}

		// The service gets this playlist before the Intent, so the index refers to it; automatic
		// resume is switched off for a user-chosen track.
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoResume(false);

		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra(
				"com.mivorio.dev130378.app232694.extra.TRACK_INDEX",
				index);

		startService(intent);

		// Clearing the cached view makes refreshPlaybackUi fetch the new now-playing text.
		trackTitleView = null;
		// If the service is not bound yet, it is bound with the same Intent; otherwise the display
		// is refreshed at once.
		if (!serviceBound) {
			serviceStarted = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips the time label between visible and invisible; it runs while playback
			// is paused.
			if (timeCurrentView != null) {
				if (timeBlinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	private boolean timeBlinkVisible = false;
	private boolean serviceStarted = false;
	private boolean serviceBound = false;
	private boolean alarmSoundEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean ringtoneEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareItemEnabled = true;

	/**
	 * True while the info dialog should be on screen; saved in the bundle.
	 */
	boolean showingTrackInfo;


	/**
	 * The running metadata lookup, or null when idle; cancelled from the progress dialog and in
	 * onDestroy.
	 */
	MetadataTask trackInfoTask;
	/**
	 * The track whose info is being fetched; non-null means the progress dialog is pending, and it
	 * is saved as a Parcelable.
	 */
	AudioItem gettingTrackItem;
	String trackInfoDescription;
	String trackInfoShoutcast;
	String trackInfoYear;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoTitle;
	/**
	 * The last url whose statistics failed; volatile makes a write from a task callback visible to
	 * the thread that reads it.
	 */
	volatile String lastBadHtml;
	private CacheCallbacks activeTrackTask;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * Fixed feature switches: seeking off, time display on, now-playing text on, caching off;
	 * isCachingEnabled false means setAutoResume always receives false.
	 */
	private static boolean isSeekingEnabled() {
		return false;
	}

	private static boolean isTimeDisplayEnabled() {
		return true;
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	private static boolean isCachingEnabled() {
		return false;
	}

	private void refreshPlaybackUi() {
		// Acts only when the service plays this playlist. The title is reloaded only when the view
		// was not cached, and the poller is scheduled 1000 ms ahead while playing.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentTime = audioService.getPosition();
				setTimeText((currentTime != -1) ? TimeFormatter
						.format(currentTime) : "0:00");
				if (audioService.isPlaying()
						&& timeCurrentView != null) {
					timeCurrentView.postDelayed(
							progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			boolean playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Playback only counts as playing when it is on this playlist, so another list's playback
		// leaves the play button showing; exactly one of play and pause is visible.
		playing = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(
					R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(
					R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	private boolean isNewTrackInfo(String uri) {
		// A null url is never new; only one failing url is remembered, so a second failure
		// replaces the first.
		return uri != null && !uri.equals(lastBadHtml);
	}
	private boolean cachedFileExists(String fileName) {
		// True only with a bound cache service, a non-empty name, and a file at the path it
		// reports.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev130378.app232694.Radio83828.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio83828_PlaylistManager.class);

		// Publishes an empty playlist carrying the name, source, order, repeat mode and id before
		// the EXPAND Intent, so the manager fills that object from the four resource arrays and
		// saves the result to the JSON file.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio83828/radio_playlist_232694_130378_83828";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.playOrder = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio83828_PlaylistManager.setCurrentPlaylist(
				expander.build());

		intent.putExtra(
				"com.mivorio.dev130378.app232694.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio83828_track_files);

		intent.putExtra(
				"com.mivorio.dev130378.app232694.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio83828_track_titles);

		intent.putExtra(
				"com.mivorio.dev130378.app232694.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio83828_track_descriptions);

		intent.putExtra(
				"com.mivorio.dev130378.app232694.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio83828_track_types);

		intent.putExtra(
				"com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME",
				"Radio83828_playlist.json");

		intent.putExtra(
				"com.mivorio.dev130378.app232694.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);
		startRefreshAnimation();
	}

	private void startRefreshAnimation() {
		// Without a menu item yet, the request is remembered so onCreateOptionsMenu can start the
		// animation later.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// Clearing the flag keeps a later menu rebuild from restarting the spinner.
		progressWhenReady = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change; onPause clears the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys match the ones read in onCreate; the track being looked up is saved so the progress
		// dialog can restart its lookup.
		if (gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset is read only while the dialog is showing; otherwise any earlier
		// offset is not saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scroll = trackInfoView
					.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll
						.getScrollY();
				outState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	private boolean hasTelephony() {
		// A device counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a null
		// manager also counts as a phone.
		boolean hasPhone = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasPhone = false;
		}
		return hasPhone;
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Below API 23 system settings need no separate grant, so the check passes.
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private boolean isPlayingThisPlaylist() {
		boolean playing = false;
		if (audioService != null) {
			if (playlist != null) {
				Playlist p = audioService.getPlaylist();
				// The service's playlist may be null; the result depends only on isSameAs against
				// the local list.
				if (playlist.isSameAs(p)) {
					playing = true;
				}
			}
		}
		return playing;
	}

	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void requestWriteSettingsPermission(int requestCode, int type) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = type;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the system write-settings screen for this package; the
								// outcome returns through onActivityResult with
								// WRITE_SETTINGS_REQUEST.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								Uri packageURI = Uri.parse("package:com.mivorio.dev130378.app232694");
								intent.setData(packageURI);
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			// The grant is checked directly instead of reading resultCode; if granted, the stored
			// request continues to the storage-permission step.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					setRingtoneWithPermission(pendingRequestCode,
							pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// Request codes 1 to 3 match the CONTEXT_SET_* codes; a granted first result sets the tone
		// for the stored index.
		switch (requestCode) {
			case RINGTONE_PERMISSION_REQUEST:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case NOTIFICATION_SOUND_PERMISSION_REQUEST:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingRingtoneType,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case ALARM_SOUND_PERMISSION_REQUEST:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
		}
		// The pending request is cleared whatever the outcome.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	private void setAsRingtoneOrSound(int index, int ringtoneType) {
		// Needs mounted external storage, a valid index, an item that is not a live stream, and
		// telephony for the ringtone type; each failure shows a toast naming the tone type.
		if (!Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					return;
				}

				if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					// Cannot set a ringtone on a device with no telephony.
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}

				// The ringtone service gets the item, the playlist folder and the type; its answer
				// arrives as a broadcast handled by SetRingtoneReceiver.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev130378.app232694.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev130378.app232694.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev130378.app232694.SetRingtoneService.RINGTONE_TYPE",
						ringtoneType);
				startService(intent);
			} else {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public final void onItemClick(int index) {
		// Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio83828");
	}

	/**
	 * Reconciles cache records with the files on disk and with the service's playback state, and
	 * returns true when any record changed so the list is redrawn.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Radio83828 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean result = false;
			Playlist currentPlaylist = activity.playlist;
			if (currentPlaylist == null || activity.audioCacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService ac = activity.audioCacheService;
				}
				return new Boolean(result);
			}
			// Cached flags are kept only on Wi-Fi, and queued downloads start only when
			// downloading is allowed.
			boolean autoCache = NetworkChecker.isWifi();
			boolean preCache = NetworkChecker.isDownloadAllowed();
			if (activity.audioService != null) {
				boolean playingThis = activity.playlist
						.isSameAs(activity.audioService
								.getPlaylist());
				// When the service plays another list, an empty item stands in so no row counts as
				// playing.
				AudioItem summaryItem = playingThis ? activity
						.audioService.getCurrentItem()
						: AudioItem.empty();
				int playlistSize = activity.playlist.size();
				result = false;
				for (int index = 0; index < playlistSize; ++index) {
					// Checked on every item so a cancel from onStop ends the loop early.
					if (isCancelled()) {
						break;
					}
					AudioItem trackItem = activity.playlist.getItem(index);
					if (trackItem != null) {
						String uri = trackItem.url;
						boolean playing = trackItem.isSameTrack(summaryItem);
						if (activity.audioCacheService.isTracked(uri)) {
							CacheItem item = activity.audioCacheService
									.getItem(uri);
							// A cached record loses its flag unless on Wi-Fi and its file exists.
							if (item.cached) {
								if (!(autoCache && activity.cachedFileExists(item.fileName))) {
									activity.audioCacheService.setItemFlag(
											uri, false);
									result = true;
								}
							} else if (item.state
									== CacheItem.CacheState.DOWNLOADED) {
								if (autoCache && activity.cachedFileExists(item.fileName)) {
									activity.audioCacheService
											.setItemFlag(uri, true);
								} else {
									activity.audioCacheService
											.setItemStatus(uri,
													CacheItem.CacheState.NONE);
								}
								result = true;
							}
							CacheItem.CacheState queueState = item.state;
							if (preCache
									&& queueState == CacheItem.CacheState.QUEUED) {
								if (trackItem.isDownloadable() && !trackItem.type
										.isLiveStream()) {
									activity.audioCacheService.download(
											trackItem.url);
								}
							} else if ((queueState == CacheItem.CacheState.PLAYING ||
									queueState == CacheItem.CacheState.STREAMING)
									&& (!playingThis || !playing)) {
								activity.audioCacheService.setItemStatus(
										uri,
										CacheItem.CacheState.STOPPED);
								result = true;
							}
						}
						// The current track's record is marked STREAMING, PLAYING or PAUSED to
						// match the service.
						if (playingThis && playing) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(
											uri,
											CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(
											uri, CacheItem.CacheState.PLAYING);
								}
								result = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService
										.setItemStatus(uri,
												CacheItem.CacheState.PAUSED);
								result = true;
							}
						}
					}
				}
			} else {
				// Without a service only the file checks run; playback states are left as they
				// are.
				int playlistSize = activity.playlist.size();
				result = false;
				for (int index = 0; index < playlistSize; ++index) {
					if (isCancelled()) {
						break;
					}
					AudioItem trackItem = activity.playlist.getItem(index);
					if (trackItem != null) {
						String uri = trackItem.url;
						if (activity.audioCacheService.isTracked(uri)) {
							CacheItem item = activity.audioCacheService
									.getItem(uri);
							if (item.cached) {
								if (!(autoCache && activity.cachedFileExists(item.fileName))) {
									activity.audioCacheService.setItemFlag(
											uri, false);
									result = true;
								}
							} else if (item.state
									== CacheItem.CacheState.DOWNLOADED) {
								if (autoCache && activity.cachedFileExists(item.fileName)) {
									activity.audioCacheService
											.setItemFlag(uri, true);
								} else {
									activity.audioCacheService
											.setItemStatus(uri,
													CacheItem.CacheState.NONE);
								}
								result = true;
							}
						}
					}
				}
			}
			return new Boolean(result);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// The list is redrawn only for a finished pass that changed at least one record.
			if (!isCancelled() && result.booleanValue()
					&& activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity
						.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
