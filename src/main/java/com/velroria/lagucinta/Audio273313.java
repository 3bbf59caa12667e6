/*
 * Runs a music screen: it shows one playlist in a RecyclerView, drives playback through a bound
 * AudioService, keeps per-track cache state in step through a bound AudioCacheService, and offers
 * per-track actions such as setting a ringtone, sharing, caching and showing track details. Both
 * services are bound in onStart and released in onStop. The player, ringtone and playlist-manager
 * services report back through local broadcasts, which three inner receivers turn into UI updates.
 * The playlist is either built at once from resource arrays or, when expandable, loaded, expanded
 * and saved by Audio273313_PlaylistManager, whose broadcasts swap in the new playlist and hand it
 * to the player. Shuffle and repeat choices persist in shared preferences, auto-play requests wait
 * until both the service connection and the playlist exist, and track details flow from the
 * context menu through a progress dialog (id 3) and a background fetch into an info dialog (id 2).
 */
package com.velroria.lagucinta;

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
import android.content.res.AssetManager;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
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

import com.velroria.lagucinta.AudioService.PlaybackState;
import com.velroria.lagucinta.CacheItem.CacheState;
import com.velroria.lagucinta.Playlist.LoadMode;
import com.velroria.lagucinta.Playlist.RepeatMode;
import com.velroria.lagucinta.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of this activity's playlist (files, assets and live
 * streams), shows playback controls and track information, and lets the user
 * set a track as ringtone, notification or alarm sound.
 */
public class Audio273313 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached under the "material" key.
	 */
	private static AndromoActivity.ParentNavigator parentNavigator = new AndromoActivity.ParentNavigator();

	/**
	 * Reported as the analytics activity type and, lowercased, turned into the event name: "Audio"
	 * becomes "audio_event" in buildAnalyticsEvent.
	 */
	private static final String ACTION_PREFIX = "Audio";

	private static boolean flagEnabled = true;

	/**
	 * True while the track info dialog (id 2) is meant to be on screen. It is saved in the
	 * instance state, set by showTrackInfo and the info callbacks, and cleared when the dialog's
	 * OK button or a cancel closes it; onPrepareDialog fills the dialog only while it is true.
	 */
	boolean showingTrackInfo;

	/**
	 * The trackInfo strings below hold the text of the info dialog's sections. onPrepareDialog
	 * hides a section's heading, divider and text whenever its string is null or empty, so callers
	 * blank unused sections with an empty string.
	 */
	String trackInfoTitle;

	String trackInfoArtist;

	String trackInfoAlbum;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Vertical scroll of the info dialog's scroll view. It is captured in onSaveInstanceState,
	 * restored after recreation and applied again by a posted scrollTo in onPrepareDialog; every
	 * new info result resets it to 0 so a fresh dialog starts at the top.
	 */
	int trackInfoScrollY;

	/**
	 * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog and
	 * onSaveInstanceState look up its children, and both skip that work while it is still null.
	 */
	private View trackInfoView;

	/**
	 * Item whose details are being fetched while the progress dialog (id 3) is up. It is kept in
	 * the saved state, and a restored non-null value also counts as showing track info in
	 * onCreate. Completion, failure and cancelling the progress dialog all set it back to null.
	 */
	AudioItem gettingTrackInfo;

	/**
	 * Background fetch started by onPrepareDialog; cancelling the progress dialog or destroying
	 * the activity cancels it and drops the reference.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Stream URL whose status page last failed as a bad status list or as no status page at all.
	 * isNewHtml compares against it, so a second request for that URL skips the fetch and shows
	 * the track with empty stream info. It is saved across recreation under its bundle key.
	 */
	volatile String lastBadHtml;

	private boolean retainingInstance;

	/**
	 * Whether the options menu keeps its refresh item; it follows playlistExpandable and is saved
	 * in the instance state so a recreated menu matches.
	 */
	private boolean needRefreshAction;

	/**
	 * Set when refresh progress was requested before the refresh menu item existed;
	 * onCreateOptionsMenu shows the progress once the item is found, and hiding progress clears
	 * it.
	 */
	private boolean progressPending;

	/**
	 * True when the playlist comes through Audio273313_PlaylistManager (load, expand, save to the
	 * JSON file) rather than being built directly from the resource arrays; onStop then saves it
	 * and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;

	/**
	 * Refresh action item, or null while the menu is not built or has no refresh entry;
	 * showRefreshProgress expands its action view to show progress.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * The adapter of this list is created lazily in refreshPlaylistAdapter, so code reading
	 * getAdapter() allows for null.
	 */
	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	private TextView trackTitleView;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private SeekBar seekBar;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * This screen's playlist, null until built in onCreate or delivered by the playlist manager.
	 * It can be swapped for the service's own object when both share an id, or for the manager's
	 * current playlist on each load or expand broadcast, so an older reference to it can go stale.
	 */
	private Playlist playlist;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. Comparisons
	 * with the no_track string decide whether the service's now-playing text may replace it, and
	 * it is restored after recreation.
	 */
	private String statusText;

	/**
	 * A set-audio request waiting on a permission answer: the code is 1 for ringtone, 2 for
	 * notification and 3 for alarm, paired with the row index in pendingTrackIndex. Both are -1
	 * when nothing waits, and every outcome (grant, denial, dialog cancel) sets them back to -1.
	 */
	private int pendingPermissionCode = -1;

	private int pendingTrackIndex = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
	 * onServiceConnected or refreshPlaylistAdapter first finds both a playlist and a service
	 * resets it to -1, so the track is started at most once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Request to start the first track once the service and playlist are ready; it is checked only
	 * when autoPlayTrack is -1 and cleared once acted on.
	 */
	private boolean autoPlayPending;

	/**
	 * One toast reused by showToast, so a new message updates the visible toast instead of
	 * queueing another.
	 */
	private Toast toast = null;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Tint for the controls and for active shuffle or repeat indicators; inactiveColor tints
	 * indicators whose mode is off. Both are recomputed by applyToolbarTheme.
	 */
	private int activeColor = 0xdfffffff;

	private int inactiveColor = 0xdfffffff;

	private int toolbarColor;

	/**
	 * String resource id of the app name, -1 until onCreate resolves it; share actions fall back
	 * to a listening-to line built from that name.
	 */
	int appNameResId = -1;

	/**
	 * Player service taken from the binder, null until onServiceConnected and again after
	 * onDestroy.
	 */
	private AudioService audioService;

	private boolean serviceBound = false;

	/**
	 * True once a bind to the player has been requested, even before the connection arrives;
	 * onStart uses it to avoid a second bind and onStop to know it must unbind.
	 */
	private boolean serviceStarted = false;

	/**
	 * Connects the player service; on connect it refreshes the controls, reconciles the service's
	 * playlist with ours, and runs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			LocalBinder binder = (LocalBinder) service;
			// audioService may still be null after this line; every later use below checks it.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// The UI is refreshed before the playlist reconciliation; updatePlayerUi shows an idle
			// state unless the service already plays a playlist with this one's id.
			updatePlayerUi();

			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlaybackState() == PlaybackState.Paused) {
				// A paused track on this playlist is shown by blinking the current time.
				startBlinking();
			}

			// Ensure that playlist is valid
			if (playlist != null && audioService != null) {
				Playlist newPlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one simply takes ours, and its resume
				// state is reset so the next play starts from the beginning.
				if (newPlaylist == null || newPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setResumePlayback(false);
				} else if (playlist.isSamePlaylist(newPlaylist)) {

					// Our playlist has the same id as the current player
					// playlist. Use the current player playlist instead of
					// ours.
					playlist = newPlaylist;
					audioService.resumePosition = 0;
					audioService.setResumePlayback(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(newPlaylist);
					}
				}

				// Auto-play runs only inside the playlist check, so a request made before the
				// playlist exists waits for refreshPlaylistAdapter instead. A specific track wins
				// over the first-track request, and both flags are cleared.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Indicators are redrawn last so they reflect the stored modes after any playlist
			// swap.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag changes here; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private AudioCacheService cacheService;

	private boolean cacheBound;

	private LocalBroadcastManager broadcastManager;

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private boolean ringtoneMenuEnabled = true;

	private boolean notificationMenuEnabled = true;

	private boolean alarmMenuEnabled = true;

	private boolean shareMenuEnabled = true;

	private boolean shareActionEnabled = true;

	private BlinkController blinkController = new BlinkController(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView
						.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean blinkVisible = false;

	private final Handler uiHandler = new Handler();

	private int rotation = -1;

	/**
	 * Connects the cache service: it selects the shared "audio_cache.dat" store, merges this
	 * screen's own cache file into it, and only then starts a CacheSyncTask to bring the playlist
	 * rows in line.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			LocalBinder binder = (LocalBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			cacheService.selectCache("audio_cache.dat");
			cacheService.loadAndMerge("Audio273313_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio273313.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The loader is dropped with the connection; cacheService itself keeps its last value.
			trackInfoLoader = null;
		}
	};

	private CacheSyncTask cacheSyncTask;

	private TrackInfoLoader trackInfoLoader;

	/**
	 * Brings the cache state of every playlist item in line with the files
	 * on disk and the player state. Returns whether anything changed.
	 */
	final class CacheSyncTask extends
			AsyncTask<Object, Object, Object> {

		/**
		 * Set by the creator before execute(); doInBackground reads this activity's playlist and
		 * services from a worker thread, and onStop cancels the task.
		 */
		Audio273313 activity;

		@Override
		protected Object doInBackground(Object... params) {

			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null) {
				// Both cache settings are read once per run, so a change takes effect on the next
				// sync.
				boolean keepAfterPlayback = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist
							.isSamePlaylist(activity.audioService.getPlaylist());

					// When the service plays another playlist, rows are compared against
					// AudioItem.empty() instead of the service's current item.
					AudioItem playingItem = playingThisPlaylist ? activity.audioService
							.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					for (int i = 0; i < n; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;

							boolean playing = item.isSameTrack(playingItem);

							// Only items the cache service has loaded are reconciled against the
							// disk in this branch.
							if (activity.cacheService.isLoaded(fromUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);
								// A cached item stays cached only if caching after playback is on
								// and its file still exists; otherwise it is marked not
								// downloaded. Example: with caching disabled, every cached row is
								// reset here and changed becomes true.
								if (cacheItem.inCache) {
									boolean keep = keepAfterPlayback
											&& activity.isCachedFileAvailable(cacheItem.fileName);
									if (!keep) {
										activity.cacheService.setDownloaded(fromUri, false);
										changed = true;
									}

								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									// Marked DOWNLOADED but not flagged in cache: the cached flag
									// is restored if the file is usable, otherwise the state goes
									// back to NONE. Both paths count as a change.
									boolean keep = keepAfterPlayback
											&& activity.isCachedFileAvailable(cacheItem.fileName);
									if (keep) {
										activity.cacheService.setDownloaded(fromUri, true);
									} else {
										activity.cacheService.setStatus(fromUri, CacheState.NONE);
									}

									changed = true;

								}

								CacheState cacheState = cacheItem.state;
								// With auto-download on, queued items start downloading unless
								// they are not cacheable or are live streams.
								if (autoDownload
										&& cacheState == CacheState.QUEUED) {
									if (item.isCacheable()) {
										if (!item.trackType.isLiveStream()) {
											activity.cacheService
													.download(item.uri);
										}
									}

								} else if (cacheState == CacheState.PLAYING
										|| cacheState == CacheState.STREAMING) {
									// A row still marked playing or streaming is set to STOPPED
									// unless it is the service's current track on this playlist.
									if (playingThisPlaylist == false
											|| playing == false) {

										activity.cacheService.setStatus(fromUri,
												CacheState.STOPPED);
										changed = true;
									}
								}

							}

							// The current track's state mirrors the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused; in any other service state the
							// loop moves on without touching that row.
							if (playingThisPlaylist) {
								if (playing) {

									CacheState cacheState = null;
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											cacheState = CacheState.STREAMING;
										} else {
											cacheState = CacheState.PLAYING;
										}

									} else if (activity.audioService.isPaused()) {
										cacheState = CacheState.PAUSED;

									} else {
										continue;
									}

									activity.cacheService.setStatus(fromUri,
											cacheState);
									changed = true;
								}
							}
						}
					}

				} else {
					// Without a player service only file availability is reconciled, and no row is
					// treated as playing.
					int n = activity.playlist.size();
					for (int i = 0; i < n; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;

							if (activity.cacheService.isLoaded(fromUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);
								if (cacheItem.inCache) {
									boolean keep = keepAfterPlayback
											&& activity.isCachedFileAvailable(cacheItem.fileName);
									if (keep) {
										// A usable cached file needs no change, so the row is
										// skipped before changed is set.
										continue;
									}

									activity.cacheService.setDownloaded(fromUri, false);

								} else if (cacheItem.state != CacheState.DOWNLOADED) {
									continue;

								} else {
									boolean keep = keepAfterPlayback
											&& activity.isCachedFileAvailable(cacheItem.fileName);
									if (keep) {
										activity.cacheService.setDownloaded(fromUri, true);
									} else {
										activity.cacheService.setStatus(fromUri, CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}

			// The result is boxed because the task's result type is Object; onPostExecute unboxes
			// it.
			return new Boolean(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object params) {
			// Runs on the UI thread. The list is redrawn only when the task was not cancelled and
			// at least one row changed.
			boolean changed = ((Boolean) params).booleanValue();
			if (isCancelled() == false) {
				if (changed) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

	}

	/**
	 * Polls the service once a second while it plays, moving the seek bar and current time. It
	 * reposts itself only while isPlaying() is true, so it ends on its own when playback pauses or
	 * stops; updatePlayerUi starts it.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int seekPosition = audioService.getCurrentPosition();
				// A position of -1 means the service reports none, so the time reads 0:00.
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				} else {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share text for a row: the title, then whichever of artist, album and year exist
	 * in parentheses, then the URI when the item is shareable, all wrapped in the listening_to
	 * string. Example: title "Song", artist "A", album "B" and no year give "Song (A, B)". Without
	 * a title the URI alone is used, and a null item gives an empty label inside the string.
	 */
	private String buildTrackLabel(AudioItem item) {
		String trackLabel = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				trackLabel = title;
				if (haveArtist || haveAlbum || haveYear) {
					trackLabel = title + " (";

					if (haveArtist) {
						trackLabel += artist;
						if (haveAlbum) {
							trackLabel += ", " + album;
						}
						if (haveYear) {
							trackLabel += ", " + year;
						}
					} else if (haveAlbum) {
						trackLabel += album;
						if (haveYear) {
							trackLabel += ", " + year;
						}
					} else if (haveYear) {
						trackLabel += year;
					}

					trackLabel += ")";
				}

				if (item.isShareable()) {

					if (trackLabel.length() > 0) {
						trackLabel += " ";
					}
					trackLabel += item.uri;
				}
			} else {
				String fromUri = item.uri;
				if (fromUri != null && fromUri.length() > 0) {
					trackLabel = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackLabel);
	}

	private static String buildAnalyticsEvent() {
		String lowerPrefix = ACTION_PREFIX.toLowerCase();
		return lowerPrefix + "_event";
	}

	/**
	 * Starts setting row trackIndex as ringtone (code 1), notification sound (2) or alarm (3). The
	 * request is stored in the pending fields first, because the permission callbacks read it back
	 * from there. Without storage permission it either explains first, when the system says a
	 * rationale should be shown, or requests directly.
	 */
	private void startSetAudio(int code, final int trackIndex) {
		pendingPermissionCode = code;
		pendingTrackIndex = trackIndex;

		final int permission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio273313.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermissionCode);
									break;

								default:
									pendingPermissionCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
							}

						});

			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						code);
			}

		} else {
			// Permission is already held: act immediately and clear the pending request.
			switch (code) {
			case 1:
				startSetRingtoneService(trackIndex,
						RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startSetRingtoneService(trackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startSetRingtoneService(trackIndex,
						RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for messages; any type other than ringtone,
	 * notification or alarm throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId = 0;

		switch (ringtoneType) {
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream, and, for ringtones, that the device has a phone radio; each
	 * failure shows its own toast. Only when all pass is SetRingtoneService started with the item,
	 * the playlist's audio folder and the type.
	 */
	private void startSetRingtoneService(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			} else {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist
						.getItem(trackIndex) : null;

				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (hasPhoneService() == false
							&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent service = new Intent(this,
								SetRingtoneService.class);
						service.putExtra(
								"com.velroria.lagucinta.SetRingtoneService.AUDIO_ITEM", item);
						service.putExtra(
								"com.velroria.lagucinta.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);

						service.putExtra(
								"com.velroria.lagucinta.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(service);
					}

				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}

		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Used when the app may not change system settings. After the user agrees, the system
	 * write-settings screen for this package opens with request code 50, and onActivityResult
	 * retries startSetAudio with the stored request if writing was then allowed.
	 */
	private void requestWriteSettingsPermission(int type, final int trackIndex) {

		pendingPermissionCode = type;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.velroria.lagucinta"));
							startActivityForResult(intent, 50);
							break;

						default:
							pendingPermissionCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}

				});
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument;
	 * dismissing with back reaches the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private boolean hasPhoneService() {
		// True unless the device reports that it has no phone radio.
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null
				|| manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Asks the playlist manager service to rebuild the playlist from the resource arrays. A bare
	 * playlist with this screen's id, the stored modes and this class as owner is parked as the
	 * manager's current playlist before the service starts; the request also asks for a save to
	 * the JSON file, and the reply comes as a PLAYLIST_EXPANDED or ERROR broadcast. Refresh
	 * progress stays up until one of those arrives.
	 */
	private void expandPlaylist() {
		Intent service = new Intent(
				"com.velroria.lagucinta.Audio273313.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio273313_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio273313/playlist_756333_591227_273313";
		expander.loadMode = LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio273313_PlaylistManager.setCurrentPlaylist(expander.build());

		service.putExtra("com.velroria.lagucinta.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio273313_track_files);
		service.putExtra("com.velroria.lagucinta.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio273313_track_titles);
		service.putExtra("com.velroria.lagucinta.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio273313_track_descriptions);
		service.putExtra("com.velroria.lagucinta.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio273313_track_types);
		service.putExtra("com.velroria.lagucinta.PlaylistManager.extra.FILENAME",
				"Audio273313_playlist.json");
		service.putExtra("com.velroria.lagucinta.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(service);

		showRefreshProgress();
	}

	/**
	 * Creates the list adapter on first use, or hands the current playlist to the existing one,
	 * then scrolls to the row saved under "listIndex". It may then honour an auto-play request,
	 * but only when the service is stopped, or paused on a different playlist: isStopped() ||
	 * (isPaused() && !sameList). Example: a service paused on this same playlist plays nothing,
	 * yet the request is still cleared.
	 */
	private void refreshPlaylistAdapter() {
		if (this.recyclerView == null) {
			return;
		}

		if (this.recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this,
					this, this, this.playlist,
					R.layout.audio_list_row_audio273313);
			this.recyclerView.setAdapter(adapter);
		}

		else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView
					.getAdapter();
			if (adapter != null) {

				adapter.setPlaylist(this.playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}

		if (playlist != null && audioService != null) {

			boolean sameList;

			if (autoPlayTrack >= 0) {
				sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(0);
				}
			} else {
				// With no auto-play request there is nothing more to do.
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Shuffle and repeat modes live in this named preferences file, while the list position uses
	 * the activity's own getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences("com.velroria.lagucinta.AudioActivity",
				Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Reads the stored shuffle mode, defaulting to SEQUENTIAL; Enum.valueOf throws if the stored
	 * name is not a ShuffleMode constant. The playlist, service and SEQUENTIAL fallbacks apply
	 * only when no preferences object is returned.
	 */
	private ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		ShuffleMode shuffleMode = prefs != null ? ShuffleMode
				.valueOf(prefs.getString("PLAYLIST_MODE",
						ShuffleMode.SEQUENTIAL.name())) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;

			} else if (audioService != null) {
				shuffleMode = audioService.getDefaultShuffleMode();

			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Applies the mode to our playlist and to the service's playlist, updates the indicator,
	 * stores the choice and shows message if it is non-empty. The service's copy is reshuffled
	 * only when its order differs from ours, so when both are the same object it is shuffled once,
	 * not twice.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioServicePlaylist = audioService != null ? audioService
				.getPlaylist() : null;

		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				if (playlist != null ? audioServicePlaylist.hasSameOrder(playlist) == false
						: true) {
					audioServicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE",
						shuffleMode.name());
				// commit() writes synchronously, so getShuffleMode reads the new value right after
				// this call.
				edit.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE keeps whatever drawable the button has and tints it active; other modes reset the
	 * shuffle icon and tint it inactive.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			int colorFilter = -1;

			switch (shuffleMode) {
			case SHUFFLE:
				colorFilter = activeColor;
				break;

			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				colorFilter = inactiveColor;
				break;

			default:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));

				colorFilter = inactiveColor;
				break;
			}

			imageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Same lookup as getShuffleMode for the repeat mode, defaulting to OFF; an unknown stored name
	 * makes valueOf throw.
	 */
	private RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		RepeatMode repeatMode = prefs != null ? RepeatMode
				.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()))
				: null;
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;

			} else if (audioService != null) {
				repeatMode = audioService.getDefaultRepeatMode();

			} else {
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Unlike shuffle, repeat is set on the service directly rather than on its playlist, then on
	 * ours, on the indicator and in the preferences.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE",
						repeatMode.name());
				edit.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon and differ
	 * in tint.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int colorFilter = -1;

			switch (repeatMode) {
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getAttrColor(
						this, R.attr.colorPrimary));
				colorFilter = activeColor;
				break;

			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				colorFilter = activeColor;
				break;

			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				colorFilter = inactiveColor;
				break;

			default:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				colorFilter = inactiveColor;
				break;
			}

			imageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Stores the first fully visible row, or 0 when the layout manager reports -1 because no row
	 * is fully visible, together with the playlist's playback state and current index in the
	 * activity's preferences.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int savePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (savePosition == -1) {
				savePosition = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", savePosition);
					if (playlist != null) {
						edit.putString("playerState", playlist.playbackState
								.name());
						edit.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * True only when both the service and our playlist exist and the service's playlist has the
	 * same id as ours.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null
				&& this.playlist != null
				? this.playlist.isSamePlaylist(audioService.getPlaylist())
				: false;
	}

	/**
	 * Settings.System.canWrite exists from API 23; earlier versions report true here.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * If the menu is not built yet, the request is remembered in progressPending for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem == null) {
			progressPending = true;
		} else {
			progressPending = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Shows exactly one of play or pause: pause only when playing is true and the service plays
	 * this playlist, so playback of another playlist leaves play visible here. Buttons are looked
	 * up lazily and skipped if absent.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * A null URL counts as not new, so the status fetch is skipped and empty stream info is shown.
	 */
	private boolean isNewHtml(String url) {
		return url != null && url.equals(lastBadHtml) == false;
	}

	/**
	 * True only with a bound cache service, a non-empty file name and an existing file at the
	 * cache path.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * Hands newPlaylist to the service while keeping its place. If the service holds a different
	 * playlist object with the same id, the current track is carried over: its own current index
	 * is used when that row matches the service's current item, otherwise newPlaylist is searched
	 * by item and then by URI, and an index not valid in newPlaylist is ignored. A service
	 * playlist with another id is left untouched and the method returns early.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.cacheCurrentIndex();
				if (!servicePlaylist.isSameObject((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Find the service's current track in the new playlist.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(trackIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service had no playlist at all; then newPlaylist is installed
			// as it is.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Moves our playlist to trackIndex and, when the adapter has that row and a service exists,
	 * gives the service this playlist with reset resume state and sends a play intent carrying the
	 * index. trackTitleView is reset so updatePlayerUi treats the title as unset and shows the
	 * service's now-playing text. If the service is not bound yet it is bound, and the UI update
	 * waits for onServiceConnected.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(trackIndex) : null) != null
				&& audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setResumePlayback(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.velroria.lagucinta.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			trackTitleView = null;
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlayerUi();
		}
	}

	/**
	 * These view setters look their view up once and cache it; onStop clears trackTitleView and
	 * seekBar so they are looked up again afterwards. statusText keeps the title even when no view
	 * is found.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Puts the bar back to 0 and the time to 0:00, as used on a Stopped broadcast.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	/**
	 * The time view is forced visible after stopping, since the blink may have ended while it was
	 * hidden.
	 */
	private void stopBlinking() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Redraws the player strip from the service state. When the service plays this playlist, the
	 * seek bar is enabled with the track duration as its max, the title is replaced only when none
	 * is shown or it reads no_track, positions of -1 show as 0:00, and the progress poller starts
	 * if playing. Otherwise the bar is disabled, times reset, the title set to no_track, blinking
	 * stopped and the list redrawn.
	 */
	private void updatePlayerUi() {

		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getCurrentPosition();

					String time = "0:00";
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						time = TimeFormat.format(seekPosition);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(time);

					int duration = audioService.getDuration();
					if (duration != -1) {
						time = TimeFormat.format(duration);
					} else {
						time = "0:00";
					}
					setTotalTimeText(time);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only moves made by the user seek, and only while the service plays this
				// playlist; the time text follows the thumb either way.
				SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (Audio273313.this.isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(
							SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(
							SeekBar seekBar) {
					}
				};
				seekBar.setOnSeekBarChangeListener(listener);

				updatePlayPauseButtons(audioService.isPlaying());

			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist is parked as the manager's current playlist before the SAVE request starts,
	 * since the request itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.velroria.lagucinta.Audio273313.PlaylistManager.action.SAVE", null,
				this, Audio273313_PlaylistManager.class);
		intent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.FILENAME", "Audio273313_playlist.json");

		Audio273313_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to load the JSON playlist with maxAge as MAX_AGE_MILLISECS; the reply
	 * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to an expand. Callers
	 * pass 86400000, which is 24 hours, or 0.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.velroria.lagucinta.Audio273313.PlaylistManager.action.LOAD", null,
				this, Audio273313_PlaylistManager.class);
		intent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.FILENAME",
				"Audio273313_playlist.json");
		intent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Negative positions are ignored; any other row is played.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
		buildAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentNavigator.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 belongs to the write-settings screen opened by
	 * requestWriteSettingsPermission. If writing is now allowed, the stored request is retried and
	 * goes on to the storage permission step; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
					startSetAudio(pendingPermissionCode, pendingTrackIndex);
				}
			} else {
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 are those used by startSetAudio, and a grant starts the matching sound
	 * type for the stored row. The pending request is cleared after every answer, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * @param savedInstanceState
	 *            If the activity is being re-initialized after previously being
	 *            shut down then this Bundle contains the data it most recently
	 *            supplied in onSaveInstanceState(Bundle). Otherwise it is null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean showingTrackInfo = false;

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio273313_activity_title);

		// The playback controls come from a ViewStub; View.NO_ID as the inflated id lets the
		// inflated layout keep its own root id. If inflation yields nothing the stub is hidden.
		ViewStub controlsStub = findViewById(R.id.music_controls);
		if (controlsStub != null) {

			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Each control sends its clicks to onClick, which switches on the view id; missing buttons
		// are skipped.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AndroidUtils.getAppNameId(this);
		}

		// Restores the track info and menu state saved by onSaveInstanceState. A restored
		// gettingTrackInfo also sets the local showingTrackInfo, which later picks the playlist
		// load age.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				showingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");

			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");

			trackInfoYear = savedInstanceState.getString("TrackInfoYear");

			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// The auto-play index comes only from the launching intent; -1 means none.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// If the manager is already loading or expanding, no new request starts: on a fresh start
		// only the menu flags are computed, progress is shown while an expand runs, and the
		// playlist then arrives through PlaylistManagerReceiver.
		boolean isExpanding = Audio273313_PlaylistManager.isLoadingOrExpanding(this);
		if (isExpanding == false) {

			// Expandable playlists are loaded from the saved JSON file; others are built right
			// here from the four resource arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio273313_track_types,
					R.array.Audio273313_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Example: a fresh start with no track info state loads with a max age of 86400000
				// (24 hours); if track info was showing or being fetched before recreation, 0 is
				// passed instead.
				loadPlaylist(this.showingTrackInfo == false && showingTrackInfo == false ? 86400000L
						: 0L);

			} else {

				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.id = "Audio273313/playlist_756333_591227_273313";

				expander = expander.addTracks(this,
						R.array.Audio273313_track_files,
						R.array.Audio273313_track_titles,
						R.array.Audio273313_track_descriptions,
						R.array.Audio273313_track_types);

				expander.loadMode = LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();

				playlist = expander.build();

				refreshPlaylistAdapter();
			}

		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio273313_track_types,
						R.array.Audio273313_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio273313_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys on this screen change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		{
			LinearLayout adLayout = (LinearLayout) this
					.findViewById(R.id.contentAdLayout);
			AdManager.loadContentAd(this, adLayout);
		}

		{
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			if (display != null) {
				rotation = display.getRotation();
			}
		}

		// Tints the controls from the toolbar theme; a later onToolbarSwatchReady may apply
		// another color.
		applyToolbarTheme(-1);
	}

	/**
	 * Binds the player (PLAYER_TYPE 0) and the cache service unless a bind is already requested,
	 * registers the three local receivers once each, and refreshes the controls. Each receiver
	 * field is null exactly when its receiver is unregistered, which onStop relies on.
	 */
	@Override
	protected void onStart() {
		IntentFilter filter;

		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		if (serviceBound == false && this.serviceStarted == false) {

			this.serviceStarted = true;

			Intent serviceIntent = new Intent("com.velroria.lagucinta.audio.action.START", null, this,
					AudioService.class);
			serviceIntent.putExtra("com.velroria.lagucinta.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			filter = new IntentFilter("com.velroria.lagucinta.broadcast.STATE_CHANGED");
			filter.addAction("com.velroria.lagucinta.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.velroria.lagucinta.broadcast.POSITION_CHANGED");
			filter.addAction("com.velroria.lagucinta.broadcast.TRACK_CHANGED");
			filter.addAction("com.velroria.lagucinta.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			filter = new IntentFilter(
					"com.velroria.lagucinta.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.velroria.lagucinta.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			filter = new IntentFilter(
					"com.velroria.lagucinta.Audio273313.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.velroria.lagucinta.Audio273313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.velroria.lagucinta.Audio273313.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.velroria.lagucinta.Audio273313.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.velroria.lagucinta.Audio273313.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlayerUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable playlists the manager's last status decides the refresh when the screen
		// returns: EXPANDED re-runs the expand, SAVED reloads the file with a 24-hour max age, and
		// other statuses do nothing.
		if (playlistExpandable) {
			AdManager.resetAdState();
			PlaylistStatus status = Audio273313_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();

			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	/**
	 * Saves everything onCreate restores; the scroll offset is read from the live dialog only
	 * while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Remembers the list position each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistPosition();
		retainingInstance = false;
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is busy saving or expanding,
	 * cancels the cache sync, unbinds both services, unregisters the receivers and drops cached
	 * views. Unbinding also checks serviceStarted, so a bind still waiting for its connection is
	 * released.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (Audio273313_PlaylistManager.isSavingOrExpanding(this) == false) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceStarted) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * Cancels a running info fetch and drops the service reference; the track-info text fields are
	 * left as they are.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
		}
		trackInfoTask = null;

		gettingTrackInfo = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ACTION_PREFIX;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio273313_activity_title);
	}

	/**
	 * @param newState
	 *            the active control color, or -1 to take it from the toolbar
	 *            theme
	 */
	private void applyToolbarTheme(int newState) {
		// -1 takes the active color from the toolbar theme's text color, leaving it unchanged when
		// no theme is set; any other value is used as the color itself.
		if (newState == -1) {

			int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (id != 0) {
				this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
			}
		} else {
			this.activeColor = newState;
		}

		// The inactive color starts equal to the active one and is derived from it by ThemeUtils
		// when a toolbar theme exists.
		this.inactiveColor = this.activeColor;
		{
			int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (id != 0) {
				this.inactiveColor = ThemeUtils.getInactiveColor(
						ThemeUtils.getThemedContext(this, id), this.activeColor);
			}
		}

		{
			ImageView image = findViewById(R.id.play);
			if (image != null) {
				image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
			}
		}

		{
			ImageView image = findViewById(R.id.pause);
			if (image != null) {
				image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
			}
		}

		{
			TextView title = findViewById(R.id.track_title);
			if (title != null) {
				title.setTextColor(this.activeColor);
			}

			TextView currentTime = findViewById(R.id.time_current);
			if (currentTime != null) {
				currentTime.setTextColor(this.activeColor);
			}
		}

		{
			ImageView image = findViewById(R.id.prev);
			if (image != null) {
				image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
			}
		}

		{
			ImageView image = findViewById(R.id.next);
			if (image != null) {
				image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
			}
		}

		{
			// Shuffle and repeat start with the inactive tint here; updateModeIndicators sets the
			// tints that match their modes.
			ImageView image = findViewById(R.id.indicator_shuffle);
			if (image != null) {
				image.setColorFilter(this.inactiveColor,
						PorterDuff.Mode.SRC_IN);
			}
		}

		{
			ImageView image = findViewById(R.id.indicator_repeat);
			if (image != null) {
				image.setColorFilter(this.inactiveColor,
						PorterDuff.Mode.SRC_IN);
			}
		}

		{
			TextView totalTime = findViewById(R.id.time_total);
			if (totalTime != null) {
				totalTime.setTextColor(this.activeColor);
			}
		}
	}

	/**
	 * @param toolbarStatusColor
	 * @param toolbarState
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarStatusColor, int toolbarState) {
		// -1 leaves the controls' background as is; the toolbar state goes on to
		// applyToolbarTheme, where -1 again means use the theme.
		if (toolbarStatusColor != -1) {
			this.toolbarColor = toolbarStatusColor;

			LinearLayout layout = (LinearLayout) this
					.findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarTheme(toolbarState);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * @param menu
	 * @return
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		RepeatMode repeatMode;
		ShuffleMode shuffleMode;

		// Checks the submenu entries that match the stored modes: SEQUENTIAL checks shuffle off
		// and anything else shuffle on, while repeat falls back to the off entry.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		SubMenu shuffleMenu = shuffleMenuItem != null ? shuffleMenuItem
				.getSubMenu() : null;
		if (shuffleMenu != null) {
			shuffleMode = getShuffleMode();
			int shuffleItemResId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on;
			MenuItem shuffleItem = shuffleMenu.findItem(shuffleItemResId);
			if (shuffleItem != null) {
				shuffleItem.setChecked(true);
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		SubMenu repeatMenu = repeatModeItem != null ? repeatModeItem
				.getSubMenu() : null;
		if (repeatMenu != null) {
			repeatMode = getRepeatMode();
			int repeatItemResId = R.id.repeat_mode_off;
			switch (repeatMode) {
			case ONE_TRACK:
				repeatItemResId = R.id.repeat_mode_single;
				break;

			case ALL_TRACKS:
				repeatItemResId = R.id.repeat_mode_all;
				break;

			case OFF:
			default:
				break;
			}

			MenuItem item = repeatMenu.findItem(repeatItemResId);
			if (item != null) {
				item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * @param id
	 * @param dialog
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 3:
			// Dialog 3 is the progress shown while details load, so preparing it starts the fetch
			// for gettingTrackInfo. Live streams fetch the stream's status page unless its URL
			// last failed; other tracks read metadata from an asset file or from the URI.
			AudioItem item = gettingTrackInfo;
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						gettingTrackInfo = item;
						TrackSelectHandler handler = new TrackSelectHandler(
								this, item);

						MetadataFetchTask task = new MetadataFetchTask(handler);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });

					} else {
						showTrackInfo(item, StreamInfo.empty());
					}

				} else {
					gettingTrackInfo = item;
					TrackInfoHandler handler = new TrackInfoHandler(
							this, item);

					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(handler);
						trackInfoTask = task;

						try {
							AssetManager assets = getAssets();
							String fileName = item.uri;
							// Assets are opened inside the playlist's audio folder when it is set:
							// folder "music" and URI "a.mp3" give "music/a.mp3".
							final String fileLocation = playlist != null ? playlist.audioFolder : null;
							if (fileLocation != null
									&& "".equals(fileLocation) == false) {

								fileName = fileLocation + "/" + fileName;
							}

							AssetFileDescriptor descriptor = assets
									.openFd(fileName);
							task.execute(new AssetFileDescriptor[] { descriptor });

						} catch (IOException e) {
							// The asset could not be opened, so the fetch is abandoned and the
							// dialog shows the title and description only, posted so it runs after
							// this preparation.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;
							Handler uiHandler = this.uiHandler;
							if (uiHandler != null) {
								uiHandler.post(new TrackInfoFallback(this, item));
							}
						}

					} else {
						StreamInfoTask task = new StreamInfoTask(handler);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}

			} else {
				// There is no item to query. The progress is closed and a toast tells that no
				// track info could be got.
				Handler uiHandler = this.uiHandler;
				if (uiHandler != null) {
					uiHandler.post(new TrackInfoErrorToast(this));
				}
			}

			break;

		case 2:
			// Dialog 2 shows the gathered details; each section appears only when its text is
			// non-empty.
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText
							.setText(trackInfoTitle != null
									&& trackInfoTitle.length() > 0 ? trackInfoTitle
									: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}

				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}

				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}

				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}

				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// The scroll is posted so it runs after the restored text has been
							// laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView
											.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}

				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * @param id
	 * @return
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog progress;
		Dialog dialog;

		switch (id) {
		case 3:
			progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the progress stops the fetch and removes the dialog, so the next
			// showDialog(3) builds and prepares it afresh.
			progress
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								gettingTrackInfo = null;
								removeDialog(3);
							}
						}
					});
			return progress;

		case 2:
			// The inflated view is kept in trackInfoView for onPrepareDialog and for saving the
			// scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			return dialog;

		default:
			return super.onCreateDialog(id);
		}
	}

	void showTrackInfo(AudioItem item, StreamInfo streamInfo) {
		// Shows details for a stream: the fetch is marked finished at once and the dialog work is
		// posted to the UI handler. Empty or null stream info gives only the title; otherwise the
		// song title follows after a blank line, and the stream section lists status, current and
		// unique listeners, peak, maximum and bitrate on five lines. Artist, album and year are
		// blanked for streams.
		trackInfoTask = null;
		gettingTrackInfo = null;
		final Handler uiHandler = this.uiHandler;
		if (uiHandler != null) {
			final AudioItem finalItem = item;
			final StreamInfo finalStreamInfo = streamInfo;

			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					Audio273313.this.removeDialog(3);

					AudioItem item = finalItem;
					StreamInfo streamInfo = finalStreamInfo;

					if (streamInfo == null || streamInfo == StreamInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";

					} else {
						final String eol = System
								.getProperty("line.separator");

						if (streamInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title
									+ eol
									+ eol
									+ streamInfo.getSongTitle();

						} else {
							trackInfoTitle = item.title;
						}

						String status = getString(streamInfo.online != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline);

						String currentListeners = getString(
								R.string.metadata_current_listeners,
								streamInfo.currentListeners,
								streamInfo.uniqueListeners);

						String peakListeners = getString(
								R.string.metadata_peak_listeners,
								streamInfo.peakListeners);

						String maxListeners = getString(
								R.string.metadata_max_listeners,
								streamInfo.maxListeners);

						String bitRate = getString(
								R.string.metadata_bitrate,
								streamInfo.bitrate);
						String shoutcast = status
								+ eol
								+ currentListeners
								+ eol
								+ peakListeners
								+ eol
								+ maxListeners
								+ eol
								+ bitRate;
						trackInfoShoutcast = shoutcast;
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					Audio273313.this.showDialog(2);
				}
			});
		}
	}

	private void showToast(String info) {
		// Empty or null text is ignored.
		if (info != null && info.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(info);
				toast.show();
			}
		}
	}

	/**
	 * @param menu
	 * @param rowIndex
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int rowIndex) {
		// Each entry uses its group id as the action (1 ringtone, 2 notification, 3 alarm, 4
		// share, 6 track info) and the row index as its item id, which onContextItemSelected reads
		// back. Invalid rows get no menu; the info entry needs a real item and the ringtone entry
		// a phone radio.
		if (playlist != null) {
			if (playlist.isValidIndex(rowIndex) == false) {
				return;
			}

			AudioItem item = playlist.getItem(rowIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, rowIndex, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, rowIndex, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(2, rowIndex, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(3, rowIndex, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4, rowIndex, 0,
						R.string.audio_context_menu_share);
			}
			// Cache entries get the service's playback state only for this playlist's current row;
			// other rows get null.
			boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex);
			CacheMenu.addEntries(menu, rowIndex, item, cacheService, isCurrent ? audioService.getPlaybackState() : null);
		}
	}

	/**
	 * @param item
	 * @return
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem mediaItem;

		// The item id carries the row index; -1 marks entries this class did not add.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		// Set-audio actions go straight to the storage permission step when settings can be
		// written, otherwise through the write-settings screen first.
		case 1:
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					startSetAudio(1, trackIndex);
				} else {
					requestWriteSettingsPermission(1, trackIndex);
				}
			}
			break;

		case 2:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					startSetAudio(2, trackIndex);
				} else {
					requestWriteSettingsPermission(2, trackIndex);
				}
			}
			break;

		case 3:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					startSetAudio(3, trackIndex);
				} else {
					requestWriteSettingsPermission(3, trackIndex);
				}
			}
			break;

		case 6:
			mediaItem = playlist != null ? playlist.getItem(trackIndex)
					: null;
			if (mediaItem != null) {
				// The item is stored before showDialog(3), because preparing that dialog reads it
				// to start the fetch.
				gettingTrackInfo = mediaItem;
				showDialog(3);
			}
			break;

		case 4:
			if (shareMenuEnabled) {
				Intent sendIntent = null;

				if (playlist != null) {
					mediaItem = playlist.getItem(trackIndex);
					if (mediaItem != null) {
						String label = buildTrackLabel(mediaItem);
						if (label.length() == 0) {
							label = getString(R.string.listening_to,
									AndroidUtils.getAppName(this, appNameResId));
						}

						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, label);

					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}

				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				if (sendIntent != null) {
					startActivity(sendIntent);
				}
			}
			break;

		// Download-and-play builds a play intent for this row, playlist id and manager prefix,
		// plus a PendingIntent that reloads the playlist file, and wraps the play intent in the
		// PendingIntent handed to the download as the one to send when ready. Each PendingIntent
		// gets its own RequestCodes.next() code so the system keeps them apart.
		case CacheMenu.GROUP_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				mediaItem = playlist.getItem(trackIndex);
				if (mediaItem != null && mediaItem.isCacheable()
						&& !mediaItem.trackType.isLiveStream()) {

					int requestCode = RequestCodes.next();

					Playlist playlist = this.playlist;
					String trackName = mediaItem.title;

					Intent playIntent = new Intent("com.velroria.lagucinta.audio.action.PLAY", null,
							this, AudioService.class);
					playIntent.putExtra(
							"com.velroria.lagucinta.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.velroria.lagucinta.extra.PLAYER_TYPE", 0);

					if (playlist != null) {
						playIntent.putExtra(
								"com.velroria.lagucinta.extra.PLAYLIST_ID",
								playlist.id);
					}

					playIntent.putExtra(
							"com.velroria.lagucinta.extra.PLAYLIST_MANAGER_PREFIX",
							Audio273313_PlaylistManager.getActionPrefix());

					if (trackName != null && trackName.isEmpty() == false) {
						playIntent.putExtra(
								"com.velroria.lagucinta.extra.TITLE", trackName);
					}

					Intent loadIntent = Audio273313_PlaylistManager
							.createLoadIntent(this,
									"Audio273313_playlist.json");
					playIntent
							.putExtra(
									"com.velroria.lagucinta.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent
											.getService(
													this,
													RequestCodes.next(),
													loadIntent, 0));

					PendingIntent onReadyIntent = PendingIntent.getService(this,
							requestCode, playIntent, 0);

					// A null PendingIntent ends the action with a toast; the menu event still
					// counts as handled.
					if (onReadyIntent == null) {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}

					// A bound cache service is called directly; otherwise the same request goes
					// out as a DOWNLOAD intent with AUTOPLAY set.
					if (cacheService != null) {
						cacheService.startDownload(mediaItem.uri, false, true,
								onReadyIntent);

					} else {
						Intent downloadIntent = new Intent(
								"com.velroria.lagucinta.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.velroria.lagucinta.extra.FROM_URI",
								mediaItem.uri);

						downloadIntent
								.putExtra("com.velroria.lagucinta.extra.AUTOPLAY", true);
						downloadIntent.putExtra(
								"com.velroria.lagucinta.extra.AUTOPLAY_INTENT",
								onReadyIntent);

						startService(downloadIntent);
					}

					buildAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			break;

		case CacheMenu.GROUP_ADD_TO_CACHE:
			if (playlist != null) {
				mediaItem = playlist.getItem(trackIndex);
				if (mediaItem != null && mediaItem.isCacheable()
						&& !mediaItem.trackType.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(mediaItem.uri);
					} else {

						Intent service = new Intent(
								"com.velroria.lagucinta.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(),
								AudioCacheService.class);
						service.putExtra("com.velroria.lagucinta.extra.FROM_URI",
								mediaItem.uri);
						service.putExtra("com.velroria.lagucinta.extra.AUTOPLAY",
								false);
						startService(service);
					}
				}
			}
			break;

		case CacheMenu.GROUP_STOP_CACHE:
			if (playlist != null && cacheService != null) {
				mediaItem = playlist.getItem(trackIndex);
				if (mediaItem != null) {
					cacheService.cancelDownload(mediaItem.uri);
				}
			}
			break;

		case CacheMenu.GROUP_PLAY:
		case CacheMenu.GROUP_RESUME:
			playTrack(trackIndex);
			buildAnalyticsEvent();
			getActivityTitleForAnalytics();
			break;

		// Pause and stop act only on the current row of the playlist the service is playing; other
		// rows do nothing.
		case CacheMenu.GROUP_PAUSE:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(trackIndex)) {
				audioService.resumePosition = 0;
				audioService.setResumePlayback(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(pauseIntent);
			}
			break;

		case CacheMenu.GROUP_STOP:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(trackIndex)) {
				audioService.resumePosition = 0;
				audioService.setResumePlayback(false);
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stopIntent);
			}
			break;

		// Resetting seeks to 0 when the row is the service's current one on this playlist; in
		// every case with a cache service the row's stored progress is set to 0 before the list is
		// redrawn.
		case CacheMenu.GROUP_RESET_POSITION:
			if (audioService != null && playlist != null) {
				boolean notifyAdapter = false;

				if (playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)) {
					audioService.resumePosition = 0;
					audioService.setResumePlayback(false);
					audioService.seekTo(0);

					if (cacheService != null) {
						cacheService.setProgress(playlist.getTrackUri(trackIndex),
								0);
					}

					notifyAdapter = true;

				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getTrackUri(trackIndex),
							0);

					notifyAdapter = true;
				}

				if (notifyAdapter) {
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		// Deletion goes through the bound cache service when present, otherwise through a DELETE
		// intent to it.
		case CacheMenu.GROUP_DELETE_CACHE:
			if (playlist != null) {
				mediaItem = playlist.getItem(trackIndex);

				if (mediaItem != null) {
					if (cacheService != null) {
						cacheService.deleteCache(mediaItem.uri);
					} else {

						Intent service = new Intent(
								"com.velroria.lagucinta.AudioCache.action.DELETE", null,
								getApplicationContext(),
								AudioCacheService.class);
						service.putExtra("com.velroria.lagucinta.extra.FROM_URI",
								mediaItem.uri);
						startService(service);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * @param menu
	 * @return
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is pinned to the toolbar when enabled and removed otherwise; the refresh
		// item is kept only when needRefreshAction is set, and a progress request made before the
		// menu existed is applied now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}

		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * @param item
	 * @return
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		RepeatMode repeatMode;
		ShuffleMode shuffleMode;

		switch (item.getItemId()) {

		// Refresh saves the list position first so the rebuilt list can scroll back to it.
		case R.id.refresh:
			savePlaylistPosition();
			expandPlaylist();

			buildAnalyticsEvent();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.goto_current_track:
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			break;

		// handled stays false, so the shuffle item is still passed to the base class after the
		// mode is set.
		case R.id.shuffle_mode_on:
		case R.id.shuffle_mode_off: {
			int itemId = item.getItemId();
			shuffleMode = itemId == R.id.shuffle_mode_on ? ShuffleMode.SHUFFLE
					: ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			handled = false;
			break;
		}

		// Repeat items need a playlist; without one they go on to the base class.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		// With a loaded track, the share text is the now-playing line (unless it is the no_track
		// text) plus the URI for shareable items; otherwise the playlist's current row is labelled
		// by buildTrackLabel. An empty label falls back to the app name.
		case R.id.share: {
			String label = "";

			if (audioService != null && audioService.isTrackLoaded()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& title.equals(getString(R.string.no_track)) == false) {
					label = getString(R.string.listening_to, title);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isShareable()) {
					if (label.length() > 0) {
						label += " ";
					}
					label += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				label = buildTrackLabel(currentItem);

			}

			if (label.length() == 0) {

				label = getString(R.string.listening_to,
						AndroidUtils.getAppName(this, appNameResId));
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, label);
			startActivity(sendIntent);

			handled = true;
		}
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;

		default:
			handled = false;
			break;
		}

		// Unhandled items go to the base class, whose answer is returned.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}

		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) this
				.findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	/**
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		// Play hands this playlist to the service and starts its current index, or 0 with no
		// playlist. Prev and next go through the service when it plays this playlist; otherwise
		// they only move our playlist's cursor and redraw the list.
		if (v != null) {
			final int id = v.getId();
			switch (id) {

			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(this.playlist);
					audioService.resumePosition = 0;
					Intent startIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					int trackIndex = this.playlist != null ? this.playlist
							.getCurrentIndex() : 0;
					startIntent.putExtra("com.velroria.lagucinta.extra.TRACK_INDEX",
							trackIndex);
					startIntent.putExtra("com.velroria.lagucinta.extra.PLAYER_TYPE",
							0);

					startService(startIntent);

					buildAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {

					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {

					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;

			// The shuffle button toggles between SEQUENTIAL and SHUFFLE.
			case R.id.indicator_shuffle:
				ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				RepeatMode repeatMode = getRepeatMode();
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
				// toast for each step.
				switch (repeatMode) {
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;

				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				default:
					break;
				}
				break;

			}
		}
	}

	/**
	 * Turns player broadcasts into UI changes, but only while the service plays this playlist;
	 * broadcasts arriving while it plays another are dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingThisPlaylist() == false) {
				return;

			}
			if ("com.velroria.lagucinta.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent
						.getStringExtra("com.velroria.lagucinta.extra.STATE");
				intent.getIntExtra(
						"com.velroria.lagucinta.extra.PLAYER_TYPE", 0);

				// Preparing shows the pause button and a zeroed bar; Paused blinks the time;
				// Playing redraws the whole strip; Stopped resets the bar and blanks a shown title
				// while keeping no_track. Every state change also redraws the list.
				switch (PlaybackState.valueOf(state)) {

				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				case Playing:
					updatePlayerUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();

					if (statusText != null
							&& statusText
									.equals(getString(R.string.no_track)) == false) {
						setTrackTitle("");
					}

					break;

				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.velroria.lagucinta.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.velroria.lagucinta.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}

			} else if ("com.velroria.lagucinta.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.velroria.lagucinta.extra.NOW_PLAYING_TEXT");

				String label;

				// Empty text shows no_track. While the service is stopped, a real title already on
				// screen is replaced by an empty string instead of the new text.
				if (text == null || text.length() == 0) {
					label = getString(R.string.no_track);

				} else {
					label = text;

					if (audioService != null
							&& audioService.getPlaybackState() == PlaybackState.Stopped) {
						if (statusText != null
								&& statusText.equals(getString(R.string.no_track)) == false) {
							label = "";
						}
					}
				}

				setTrackTitle(label);
			} else if (!"com.velroria.lagucinta.broadcast.TRACK_CHANGED".equals(action)
					&& "com.velroria.lagucinta.broadcast.ERROR".equals(action)) {
				// Only ERROR reaches this branch; its message becomes the title, and a missing
				// message leaves the title alone.
				String message = intent
						.getStringExtra("com.velroria.lagucinta.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.velroria.lagucinta.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.velroria.lagucinta.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Takes the playlist manager's replies. LOADED and EXPANDED both adopt the manager's current
	 * playlist with the stored modes, sync it to the service and redraw the list; NOT_LOADED
	 * starts an expand; ERROR_EXPANDING ends refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.velroria.lagucinta.Audio273313.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// sameList is computed before the playlist is replaced: false with no service,
				// true when the service has no playlist, otherwise whether its playlist has our
				// old id.
				boolean sameList = audioService == null ? false
						: audioService.getPlaylist() == null ? true
								: audioService.getPlaylist().isSamePlaylist(playlist);
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist currentPlaylist = Audio273313_PlaylistManager
						.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();

					// A loaded playlist is saved again here; the expand request already asks the
					// manager to save through SAVE_AFTER_EXPANDING.
					savePlaylist();

					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					// After loading, the controls are redrawn and a paused track on this playlist
					// resumes blinking.
					updatePlayerUi();
					if (audioService != null
							&& isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == PlaybackState.Paused) {
						startBlinking();
					}
				}

			} else if ("com.velroria.lagucinta.Audio273313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();

			} else if ("com.velroria.lagucinta.Audio273313.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean sameList = audioService == null ? false : audioService
						.getPlaylist() == null ? true : audioService
						.getPlaylist().isSamePlaylist(playlist);
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist currentPlaylist = Audio273313_PlaylistManager
						.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();

					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// Progress ends on every EXPANDED broadcast, even when the manager has no playlist
				// to offer.
				hideRefreshProgress();

			} else if (!"com.velroria.lagucinta.Audio273313.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.velroria.lagucinta.Audio273313.PlaylistManager.broadcast.ERROR"
							.equals(action)) {
				String statusStr = intent
						.getStringExtra("com.velroria.lagucinta.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusStr);
					switch (status) {

					case ERROR_LOADING:
					case ERROR_SAVING:
						break;

					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;

					default:
						break;
					}
				}

			}

		}
	}

	/**
	 * Receives the result of the stream status fetch for one item and hands it to showTrackInfo.
	 */
	static final class TrackSelectHandler implements MetadataFetchTask.TrackSelectListener {
	  final Audio273313 audio;
	  final AudioItem item;

	  TrackSelectHandler(Audio273313 audio, AudioItem item) {
	    this.audio = audio;
	    this.item = item;
	  }

	  @Override
	  public final void onTrackSelected(StreamInfo pageInfo) {
	    audio.showTrackInfo(item, pageInfo);
	  }

	  @Override
	  public final void onError(String streamUrl, int code) {
	    // Only a bad status list or a page that is no status list keeps the URL; any other error
	    // code is ignored.
	    if (code == MetadataFetchTask.BAD_STATUS_LIST || code == MetadataFetchTask.NOT_A_STATUS_PAGE) {
	      audio.lastBadHtml = streamUrl;
	    }
	  }
	}

	/**
	 * Fills the info fields from fetched metadata for item and shows dialog 2 after closing the
	 * progress dialog; null metadata leaves artist, album and year empty, and the stream section
	 * is always empty.
	 */
	static final class TrackInfoHandler implements TrackInfoCallback {
	  final Audio273313 audio;
	  final AudioItem item;

	  TrackInfoHandler(Audio273313 audio, AudioItem item) {
	    this.audio = audio;
	    this.item = item;
	  }

	  @Override
	  public final void onTrackInfoLoaded(AudioMetadata trackInfo) {
	    audio.removeDialog(3);
	    audio.trackInfoTask = null;
	    audio.trackInfoTitle = item.title;
	    if (trackInfo != null) {
	      audio.trackInfoArtist = trackInfo.artist;
	      audio.trackInfoAlbum = trackInfo.album;
	      audio.trackInfoYear = trackInfo.year;
	    } else {
	      audio.trackInfoArtist = "";
	      audio.trackInfoAlbum = "";
	      audio.trackInfoYear = "";
	    }
	    audio.trackInfoShoutcast = "";
	    audio.trackInfoDescription = item.description;
	    audio.trackInfoScrollY = 0;
	    audio.showingTrackInfo = true;
	    audio.gettingTrackInfo = null;
	    audio.showDialog(2);
	  }
	}

	/**
	 * Shows the basic info when an asset could not be opened: title and description only, with
	 * every other section empty.
	 */
	static final class TrackInfoFallback implements Runnable {
	  final Audio273313 audio;
	  final AudioItem item;

	  TrackInfoFallback(Audio273313 audio, AudioItem item) {
	    this.audio = audio;
	    this.item = item;
	  }

	  @Override
	  public final void run() {
	    audio.removeDialog(3);
	    audio.trackInfoTask = null;
	    audio.gettingTrackInfo = null;
	    audio.trackInfoTitle = item.title;
	    audio.trackInfoArtist = "";
	    audio.trackInfoAlbum = "";
	    audio.trackInfoYear = "";
	    audio.trackInfoShoutcast = "";
	    audio.trackInfoDescription = item.description;
	    audio.trackInfoScrollY = 0;
	    audio.showingTrackInfo = true;
	    audio.showDialog(2);
	  }
	}
}
