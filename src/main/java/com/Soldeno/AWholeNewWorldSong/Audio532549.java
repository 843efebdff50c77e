/*
 * Shows a playlist of audio tracks, binds to a playback service and a cache service, and keeps the
 * on-screen controls in step with what the playback service is doing. The playlist comes from one
 * of two places: a playlist manager service, which answers through local broadcasts handled by
 * PlaylistManagerReceiver, or resource arrays expanded directly in onCreate. AudioServiceReceiver
 * turns playback broadcasts into seek bar, time, title and play/pause updates, but only while the
 * service holds this activity's playlist. Per-track context menu actions run a chain of steps:
 * write-settings check, storage permission, then SetRingtoneService; other actions cover sharing,
 * a track info dialog, and cache downloads. Shuffle and repeat modes are stored in shared
 * preferences and copied to both the activity's playlist and the service's playlist. onStart binds
 * and registers receivers, and onStop saves the playlist, cancels the cache sync, unbinds and
 * unregisters.
 */
package com.Soldeno.AWholeNewWorldSong;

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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the adapter's track click and
 * context menu listener, so every row and button event comes back through methods of this class.
 */
public class Audio532549 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * Shared helper used only by isParentReachable to decide whether up-navigation has a parent to
     * return to.
     */
    private static AndromoActivity.NavigationHelper appHelper = new AndromoActivity.NavigationHelper();
    /**
     * Starts at -1, meaning unresolved; onCreate resolves it once through ThemeResolver, and share
     * actions use it to get a fallback label when no track text is available.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Mirror of the text last put in the track title view, kept even when the view is not found.
     * Other code compares it with the no_track string to decide whether a real title is showing.
     * It is saved and restored across recreation.
     */
    private String statusText;
    /**
     * Set from the binder in playbackConnection and cleared only in onDestroy; almost every
     * playback action checks it for null, because the bind completes asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache connection's onServiceConnected and either onServiceDisconnected or
     * the unbind in onStop; onStop unbinds the cache only when this is set.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation task started on each cache service connection; onStop cancels it
     * so onPostExecute skips touching the list.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog's ScrollView, captured in onSaveInstanceState and
     * reapplied by updateTrackInfoViews after a rotation.
     */
    int trackInfoScrollY;
    /**
     * Text fields shown by track info dialog 2. showTrackInfo fills them and updateTrackInfoViews
     * reads them; each is saved and restored so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching. A non-null value restored in onCreate means a fetch
     * was in progress; it is cleared when the fetch finishes, fails or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch task, kept so the progress dialog's cancel and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml against a live stream's uri; when they are equal, onPrepareDialog
     * shows the info dialog without starting a metadata fetch.
     */
    volatile String lastHtml;
    /**
     * True when Playlist.isExpandable reports that the track resources need expansion by the
     * playlist manager; controls saving in onStop and ad refresh in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshPlaylistView starts playback at track 0.
     * onCreate resets it to false and it is cleared again once playback has been started.
     */
    private boolean needsPlaylistStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was requested before the options menu existed;
     * onCreateOptionsMenu applies it once the refresh item is found.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable, and restored from saved state.
     */
    private boolean refreshNeeded;
    /**
     * True while track info dialog 2 is visible; the dialog's OK and cancel handlers clear it, and
     * updateTrackInfoViews fills views only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheConnection cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Pending sound-setting request: 1 is ringtone, 2 is notification and 3 is alarm, and -1 means
     * none. The code doubles as the runtime permission request code, and the index is the playlist
     * position. Both survive the asynchronous permission or settings round trip and are reset to
     * -1 when it ends.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Placeholder tint values until applyThemeColors replaces them from the toolbar theme or the
     * toolbar swatch.
     */
    private int primaryColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound follows the playback connection; serviceBindPending is set as soon as
     * bindService is called, so onStart does not bind twice before the connection arrives, and
     * onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Blink phase of the current-time view: true while the view is hidden.
     */
    private boolean timeHidden = false;
    /**
     * Created on the thread that constructs the activity, which for an activity is the main
     * thread, so the runnables posted to it can touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, where -1 means none; it is
     * consumed once, by the service connection or refreshPlaylistView, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Builds share text for one item. With a title, any artist, album and year go in parentheses;
     * for example title Song, artist Band and year 1999 give Song (Band, 1999). Remote items also
     * get their uri after a space. Without a title the uri alone is used, and a null item leaves
     * an empty description. The result is always wrapped in the listening_to format string.
     */
    @NonNull
    private String describeItem(@Nullable AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Parentheses are added only if at least one of artist, album and year is
                // non-empty, so a bare title stays unadorned.
                if (haveArtist || haveAlbum || haveYear) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title);
                    sb.append(" (");
                    if (haveArtist) {
                        sb.append(artist);
                        if (haveAlbum) {
                            sb.append(", ").append(album);
                        }
                        if (haveYear) {
                            sb.append(", ").append(year);
                        }
                    } else {
                        if (haveAlbum) {
                            sb.append(album);
                            if (haveYear) {
                                sb.append(", ").append(year);
                            }
                        } else if (haveYear) {
                            sb.append(year);
                        }
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                // The stream or file address is appended for remote items so the recipient gets
                // something to open; local asset paths are left out.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                description = title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }
    /**
     * Second step of setting a sound, reached after write-settings access is confirmed. It stores
     * the request so the asynchronous permission answer can finish it, and asks for external
     * storage write access if it is missing. When access is already granted it calls
     * setItemAsSound at once and clears the pending request.
     */
    private void setRingtoneWithPermission(int type, int itemIndex) {
        permissionRequestCode = type;
        permissionItemIndex = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the user sees an explanation
            // first; only the positive button goes on to the system request, and every other
            // outcome clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // User wants to continue.
                                        // File save permission is not yet granted.
                                        ActivityCompat.requestPermissions(
                                                Audio532549.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                        // User canceled.
                                        permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Canceled.
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                            }
                        });
            } else {
                // The type (1, 2 or 3) is the request code, so onRequestPermissionsResult can map
                // the answer back to ringtone, notification or alarm.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // File save permission has already been granted.
            switch (type) {
                case 1:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }
    /**
     * Receives the metadata fetched for an item and shows it in dialog 2. It clears the pending
     * fetch state first, then posts the dialog swap to the handler so it runs on the main thread
     * whatever thread delivered the result. A null result, or the shared empty result, shows only
     * the title and description.
     */
    void showTrackInfo(@NonNull final AudioItem audioItem, @Nullable final TrackResult mediaResult) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog (3) is removed rather than dismissed, so the next info
                    // request builds a fresh one with a new cancel listener.
                    removeDialog(3);
                    String mediaText = "";
                    // TrackResult.empty() is compared by reference and means no stream metadata,
                    // so only the plain title is shown.
                    if (mediaResult != null && mediaResult != TrackResult.empty()) {
                        String linefeed = System.getProperty("line.separator");
                        // With stream metadata, the item title and the stream title are separated
                        // by a blank line; for example Radio and Now Song become Radio, two line
                        // separators, Now Song. An empty stream title leaves just Radio.
                        trackInfoTitle = mediaResult.getTitle().length() > 0
                                ? audioItem.title + linefeed + linefeed + mediaResult.getTitle() : audioItem.title;
                        // A nonzero server status reads as online and zero as offline. The
                        // remaining lines list current and unique listeners, peak and maximum
                        // listeners, and bitrate, each on its own line.
                        String status = getString(mediaResult.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        int currentListeners = mediaResult.currentListeners;
                        int uniqueListeners = mediaResult.uniqueListeners;
                        int peakListeners = mediaResult.peakListeners;
                        int maxListeners = mediaResult.maxListeners;
                        int bitRate = mediaResult.bitrate;
                        mediaText = new StringBuilder()
                            .append(status).append(linefeed)
                            .append(getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners)).append(linefeed)
                            .append(getString(R.string.metadata_peak_listeners, peakListeners)).append(linefeed)
                            .append(getString(R.string.metadata_max_listeners, maxListeners)).append(linefeed)
                            .append(getString(R.string.metadata_bitrate, bitRate)).toString();
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = mediaText;
                    // Artist, album and year are cleared because only the title, the stream
                    // metadata text and the description are shown for this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // Scroll resets to the top for a newly fetched item; only a saved state
                    // restore keeps an older offset.
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, because showDialog runs
                    // onPrepareDialog, and updateTrackInfoViews fills nothing unless the flag is
                    // set.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }
    /**
     * Tints the shuffle button: SEQUENTIAL uses the plain shuffle icon in the inactive color, and
     * SHUFFLE keeps the current icon in the primary color. Any other value falls back to the
     * inactive look. Does nothing when the button is missing from the layout.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Applies a shuffle mode to the activity playlist and the service playlist, updates the
     * indicator, persists the mode under PLAYLIST_MODE, and shows the message if one is given.
     * Menu callers pass null to skip the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Reorders the activity playlist at once when shuffle is switched on; switching it off
            // only changes the mode field, leaving the current order as is.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is reshuffled only if its order differs from the activity
            // playlist. When both are the same instance, which happens after playbackConnection
            // adopts the service playlist, it has just been shuffled and is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // commit writes synchronously, so getSavedShuffleMode, which onClick reads on the next
        // tap, sees the new value at once.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Sets the repeat indicator's icon and tint: OFF shows the repeat icon in the inactive color,
     * ONE_TRACK shows the repeat-one icon in the primary color, and ALL_TRACKS shows the repeat
     * icon in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Pushes the repeat mode to the service, then to the activity playlist, refreshes the
     * indicator, and persists it under REPEAT_MODE, which getSavedRepeatMode and the options menu
     * read back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back presses and outside touches, which fire no button callback.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    /**
     * The pause button shows only when playback is running and the service holds this activity's
     * playlist; in every other case the play button shows. The buttons are looked up lazily and
     * cached in fields.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }
    /**
     * Returns false when the cache service is not bound or the name is empty; otherwise it checks
     * that the file exists at the path the cache service maps the name to.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }
    /**
     * A null value is never treated as new; any non-null value that differs from lastHtml is.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }
    /**
     * First step of setting a sound on platforms that need write-settings access. It stores the
     * request, explains why, and on OK opens the system screen for this package with request code
     * 50. onActivityResult then resumes with setRingtoneWithPermission if access was granted.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        permissionRequestCode = type;
        permissionItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.Soldeno.AWholeNewWorldSong"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                // User canceled.
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Canceled.
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });
    }
    /**
     * Aligns the new playlist's current index with what the service is playing, copies the
     * service's player state into it, and hands it to the service. If the service holds some other
     * playlist that matches neither the activity's nor the new one, it returns and leaves the
     * service alone.
     */
    private void selectPlaylistPosition(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when it points at the item the
                    // service is playing. Otherwise the playing item is looked up in the new
                    // playlist, first as an item and then by uri. For example, if the playing uri
                    // sits at position 4 of the new list, index becomes 4; if it is absent, index
                    // stays -1 and the current index is not changed.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // When the service has no playlist, the new list is still handed over below, but
                // its player state is not copied.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }
    /**
     * One Toast is reused, so rapid toggles replace the visible text instead of queuing several
     * toasts; empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * Reconciles cache records for every playlist item with the files on disk and with live
     * playback state, then refreshes the list if anything changed. The activity field must be set
     * before execute, as cacheConnection does, because doInBackground dereferences it. The loops
     * stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio532549 activity;
        CacheSyncTask() {
        }
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both flags are read once per run, so a settings change while the task runs takes
                // effect on the next sync.
                boolean autoCacheMode = CacheSettings.isCacheEnabled();
                boolean queueMode = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The playing item is taken from the service only when the service holds this
                    // playlist; otherwise an empty placeholder item is used for the per-row
                    // comparison.
                    boolean playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem item = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String cacheId = audioItem.uri;
                            boolean isPlaying = audioItem.isSameAs(item);
                            if (activity.audioCacheService.hasCacheItem(cacheId)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheId);
                                // An item flagged as cached loses the flag when caching is
                                // disabled or its file is gone.
                                if (cacheItem.cached) {
                                    boolean cacheValid = autoCacheMode && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!cacheValid) {
                                        activity.audioCacheService.setFlag(cacheId, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean cacheValid = autoCacheMode && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (cacheValid) {
                                        activity.audioCacheService.setFlag(cacheId, true);
                                    } else {
                                        activity.audioCacheService.setStatus(cacheId, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // status is read from the cacheItem fetched earlier in this
                                // iteration, so the queue and playback checks below use that
                                // snapshot.
                                CacheItem.CacheStatus status = cacheItem.status;
                                // With auto-download on, QUEUED items are started, but only
                                // downloadable items that are not live streams.
                                if (queueMode) {
                                    if (status == CacheItem.CacheStatus.QUEUED) {
                                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                            activity.audioCacheService.downloadFile(audioItem.uri);
                                        }
                                    } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                        if (!playlistIsPlaying || !isPlaying) {
                                            activity.audioCacheService.setStatus(cacheId, CacheItem.CacheStatus.STOPPED);
                                            changed = true;
                                        }
                                    }
                                } else {
                                    if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                        if (!playlistIsPlaying || !isPlaying) {
                                            activity.audioCacheService.setStatus(cacheId, CacheItem.CacheStatus.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The item the service is playing gets a live status: STREAMING or
                            // PLAYING while it plays, PAUSED while it is paused, and no change
                            // when it is stopped.
                            if (playlistIsPlaying) {
                                if (isPlaying) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(cacheId, CacheItem.CacheStatus.STREAMING);
                                            changed = true;
                                        } else {
                                            activity.audioCacheService.setStatus(cacheId, CacheItem.CacheStatus.PLAYING);
                                            changed = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(cacheId, CacheItem.CacheStatus.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String cacheId = audioItem.uri;
                            if (activity.audioCacheService.hasCacheItem(cacheId)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheId);
                                {
                                    if (cacheItem.cached) {
                                        boolean valid = autoCacheMode && activity.isCachedFileAvailable(cacheItem.fileName);
                                        if (!valid) {
                                            activity.audioCacheService.setFlag(cacheId, false);
                                            changed = true;
                                        }
                                    } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean valid = autoCacheMode && activity.isCachedFileAvailable(cacheItem.fileName);
                                        if (valid) {
                                            activity.audioCacheService.setFlag(cacheId, true);
                                            changed = true;
                                        } else {
                                            activity.audioCacheService.setStatus(cacheId, CacheItem.CacheStatus.NONE);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final void onPostExecute(Object result) {
            // The result is the boxed boolean returned by doInBackground; the list is redrawn only
            // for a run that finished uncancelled, changed something, and still has a list view.
            boolean cacheChanged = (Boolean)result;
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Soldeno.AWholeNewWorldSong.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.Soldeno.AWholeNewWorldSong.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Handles the playlist manager's local broadcasts. LOADED and EXPANDED install the playlist
     * held by the manager and reconcile it with the service; NOT_LOADED falls back to expanding
     * from resources; an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Soldeno.AWholeNewWorldSong.Audio532549.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: the service should take the new
                // list if it has none or still holds the activity's previous playlist. It stays
                // false while the service is unbound, which also guards the audioService use
                // below.
                boolean needStart = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        needStart = true;
                    } else {
                        needStart = false;
                    }
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // The manager hands over its result through a static current playlist rather than
                // through the intent.
                Playlist loadedPlaylist = Audio532549_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Saved modes override whatever modes the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Positioning runs before the list is redrawn, so the highlighted row matches
                    // the track the service is playing.
                    selectPlaylistPosition(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // Writes the playlist back through the manager so the service can reload the
                    // same file later.
                    savePlaylistForService();
                    if (needStart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlaybackUi();
                    // When the restored list is paused in the service, the time display starts
                    // blinking as it does for a Paused broadcast.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.Soldeno.AWholeNewWorldSong.Audio532549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the track list is rebuilt from the
                // resource arrays through the manager.
                expandPlaylist();
            } else if ("com.Soldeno.AWholeNewWorldSong.Audio532549.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as LOADED, but without saving, because expandPlaylist already
                // asks the manager to save after expanding; it also ends the refresh progress
                // shown by updateRefreshMenu.
                boolean needStart = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        needStart = true;
                    } else {
                        needStart = false;
                    }
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist expandedPlaylist = Audio532549_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    selectPlaylistPosition(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (needStart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                clearRefreshProgress();
            } else if ("com.Soldeno.AWholeNewWorldSong.Audio532549.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.Soldeno.AWholeNewWorldSong.Audio532549.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus constant name; only expansion errors
                // stop the spinner, while save and load errors are ignored here.
                String status = intent.getStringExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            clearRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Turns playback broadcasts into UI updates. Every broadcast is ignored unless the service is
     * playing this activity's playlist, so another screen's playback does not touch these
     * controls.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.Soldeno.AWholeNewWorldSong.broadcast.STATE_CHANGED".equals(action)) {
                String statusString = intent.getStringExtra("com.Soldeno.AWholeNewWorldSong.extra.STATE");
                // The STATE extra must be an AudioService.State constant name.
                switch (AudioService.State.valueOf(statusString)) {
                    case Stopped:
                        // A stop resets the seek bar and time, shows the play button, ends
                        // blinking, and blanks the title unless it already reads no_track.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing rebuilds the whole playback UI, which also restarts the
                        // one-second progress updater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Preparing:
                        // While preparing, the title shows the service's now-playing text and the
                        // pause button shows, so the user can interrupt a slow start.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        // Paused makes the current time blink until the next Playing, Preparing or
                        // Stopped broadcast calls stopBlink.
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after each state change because rows show per-track playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Soldeno.AWholeNewWorldSong.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only once the seek bar has been looked up; the
                // extra defaults to 0 when missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.Soldeno.AWholeNewWorldSong.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.Soldeno.AWholeNewWorldSong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.Soldeno.AWholeNewWorldSong.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. If the service is stopped while a real title is
                // showing, the title is blanked instead, matching the Stopped handling above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.Soldeno.AWholeNewWorldSong.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.Soldeno.AWholeNewWorldSong.broadcast.ERROR".equals(action)) {
                // A playback error message takes the title's place.
                String message = intent.getStringExtra("com.Soldeno.AWholeNewWorldSong.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * The binder must be a ServiceBinder whose serviceRef holds the playback service. On
     * connection the UI is rebuilt, the playlists are reconciled, and any pending autoplay runs.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks receives the activity playlist, with autoplay off, so
                // it follows the list without starting on its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track requested by the launching intent takes priority over
                // needsPlaylistStart; both flags are cleared once playback is started.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsPlaylistStart = false;
                } else if (needsPlaylistStart) {
                    playTrack(0);
                    needsPlaylistStart = false;
                }
            }
            // Indicators are redrawn from the saved modes, since the service's playlist may have
            // been built with other values.
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            updateShuffleIndicator(shuffleMode);
            updateRepeatIndicator(getSavedRepeatMode());
        }
        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * On connection, passes the cache service two cache file names and starts a new CacheSyncTask
     * to bring the list's cache badges up to date.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestCurrentFile("audio_cache.dat");
            audioCacheService.addToPurgeQueue("Audio532549_cache.dat");
            // A new task is needed on each connection because an AsyncTask can run only once; the
            // activity reference is set before execute because doInBackground uses it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio532549.this;
            cacheTask.execute();
        }
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Disconnection clears the bound flag so onStop does not unbind an already lost
            // connection.
            cacheListener = null;
        }
    };
    // Toggles the current time view to make it blink while paused.
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The phase flag flips only when the time view exists, so hidden and visible stay
                // in step with the view.
                timeHidden = !timeHidden;
            }
        }
    });
    /**
     * Copies the service position to the seek bar and time label, then reschedules itself every
     * 1000 ms for as long as the service reports it is playing. A position of -1 shows 0:00.
     * Started by refreshPlaybackUi.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition == -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    @Override
    public final void onTrackClick(final int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventAction();
        getActivityTitleForAnalytics();
    }
    @Override
    public final void onCreateTrackContextMenu(@NonNull ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }

    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio532549_activity_title);
    }
    @NonNull
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
        // Reachability of the parent screen is decided by the shared helper using the material
        // style key.
        return Audio532549.appHelper.isParentReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.Soldeno.AWholeNewWorldSong.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.Soldeno.AWholeNewWorldSong.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            // Shuffle toggles between two states, based on the stored preference rather than the
            // playlist field.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step with
            // its own toast.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;
        int itemIndex = menuItem.getItemId();
        if (itemIndex != -1) {
            switch (menuItem.getGroupId()) {
                case 1: // Set as Ringtone
                    if (ringtoneMenuEnabled) {
                        // Setting a sound takes up to two grants: write-settings access first,
                        // then storage write permission. Each step stores the type and index so it
                        // can resume after the asynchronous answer.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, itemIndex);
                            return true;
                        } else {
                            requestWriteSettingsPermission(1, itemIndex);
                            return true;
                        }
                    }
                    break;
                case 2: // Set as Notification Sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, itemIndex);
                            return true;
                        } else {
                            requestWriteSettingsPermission(2, itemIndex);
                            return true;
                        }
                    }
                    break;
                case 3: // Set as Alarm Sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, itemIndex);
                            return true;
                        } else {
                            requestWriteSettingsPermission(3, itemIndex);
                            return true;
                        }
                    }
                    break;
                case 4: // Share
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem == null) {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            } else {
                                // Builds share text for the selected row; if it comes out empty,
                                // the app label from ThemeResolver fills the listening_to template
                                // instead.
                                String desc = describeItem(audioItem);
                                if (desc.length() == 0) {
                                    desc = getString(R.string.listening_to, ThemeResolver.getLabel(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, desc);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            // Records the item and shows progress dialog 3; onPrepareDialog then
                            // starts the right fetch task for it.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                // Download and play: builds a PendingIntent that starts playback of this index
                // once the file is ready, carrying the playlist id, the manager action prefix and
                // a PendingIntent that reloads the playlist file. The cache service is then asked
                // to download with that intent. Two separate NotificationIds values are used as
                // request codes so the two PendingIntents do not replace each other.
                case 11: // Download and Play
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            int notificationId = NotificationIds.next();
                            Playlist playlist = this.playlist;
                            String trackTitle = item.title;
                            Intent playIntent = new Intent("com.Soldeno.AWholeNewWorldSong.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.Soldeno.AWholeNewWorldSong.extra.TRACK_INDEX",
                                    itemIndex);
                            playIntent.putExtra("com.Soldeno.AWholeNewWorldSong.extra.PLAYER_TYPE",
                                    0);
                            if (playlist != null) {
                                playIntent.putExtra("com.Soldeno.AWholeNewWorldSong.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            playIntent.putExtra("com.Soldeno.AWholeNewWorldSong.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio532549_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.Soldeno.AWholeNewWorldSong.extra.TITLE",
                                        trackTitle);
                            }

                            Intent loadIntent = Audio532549_PlaylistManager
                                    .createLoadIntent(this, "Audio532549_playlist.json");

                            playIntent.putExtra("com.Soldeno.AWholeNewWorldSong.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, NotificationIds.next(),
                                            loadIntent, 0));
                            PendingIntent fileReadyIntent = PendingIntent.getService(this,
                                    notificationId, playIntent, 0);
                            if (fileReadyIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueFileDownload(item.uri, false,
                                            true, fileReadyIntent);
                                } else {
                                    Intent intent = new Intent(
                                            "com.example.AWholeNewWorldSong.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.example.AWholeNewWorldSong.extra.FROM_URI",
                                            item.uri);
                                    intent.putExtra("com.example.AWholeNewWorldSong.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra("com.example.AWholeNewWorldSong.extra.AUTOPLAY_INTENT",
                                            fileReadyIntent);
                                    startService(intent);
                                }
                            }
                            return true;
                        }
                    }
                    break;
                case 12: // Download
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // A plain download uses the bound cache service if there is one, or
                            // otherwise starts it with an intent whose autoplay is false.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.example.AWholeNewWorldSong.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.example.AWholeNewWorldSong.extra.FROM_URI",
                                        item.uri);
                                intent.putExtra("com.example.AWholeNewWorldSong.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            audioCacheService.cancelFileDownload(item.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(itemIndex);
                    return true;
                case 16: // Pause
                    // Pause acts only when the chosen row is the current track of the playlist the
                    // service holds.
                    if (audioService != null && playlist != null) {
                        handled = playlist.isSameAs(audioService.getPlaylist());
                        if (handled && playlist.isCurrentIndex(itemIndex)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(i);
                            return true;
                        }
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        handled = playlist.isSameAs(audioService.getPlaylist());
                        if (handled && playlist.isCurrentIndex(itemIndex)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(i);
                            return true;
                        }
                    }
                    break;
                case 18: // Reset
                    // Reset rewinds the service to 0 when the row is the track playing now, and
                    // clears the cached resume position for that uri in every case where the cache
                    // service is bound, then redraws the list.
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrentTrack && playlist.isCurrentIndex(itemIndex)) {
                            handled = true;
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getTrackUri(itemIndex), 0);
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getTrackUri(itemIndex), 0);
                                handled = true;
                            }
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19: // Delete from Cache
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            // Deletion goes through the bound cache service if there is one, or a
                            // start intent if not.
                            if (audioCacheService != null) {
                                audioCacheService.requestPurgeCacheItem(item.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.example.AWholeNewWorldSong.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.example.AWholeNewWorldSong.extra.FROM_URI",
                                        item.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio532549_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view with the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // If inflation yields nothing, the stub is hidden so no empty control strip is shown.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        if (accentColor == -1) {
            accentColor = ThemeResolver.resolve(this);
        }
        boolean gettingTrackInfo = false;
        // Restores the dialog and menu state written by onSaveInstanceState; the keys must match
        // the ones written there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Either a visible info dialog or a fetch in progress counts as getting track info,
            // and the playlist load below uses this.
            gettingTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        needsPlaylistStart = false;
        // If the manager is already loading, no second load is started; its broadcast will deliver
        // the playlist. Expandability is computed here only on a fresh start, because otherwise it
        // was restored.
        if (Audio532549_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio532549_track_types,
                        R.array.Audio532549_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already in progress shows the refresh spinner, which is deferred
            // through progressPending until the menu exists.
            if (Audio532549_PlaylistManager.isExpanding(this)) {
                // expanding in progress
                updateRefreshMenu();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio532549_track_types,
                    R.array.Audio532549_track_files);
            // Expandable playlists are loaded from the saved file by the manager, with a maximum
            // age of 86400000 ms, which is 24 hours. The age stays 0 while a track info dialog is
            // showing or being fetched.
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAgeMillis = 0;
                if (!showingTrackInfo && !gettingTrackInfo) {
                    maxAgeMillis = 86400000L;
                }
                Intent loadIntent = new Intent(
                        "com.Soldeno.AWholeNewWorldSong.Audio532549.PlaylistManager.action.LOAD",
                        null, this,
                        Audio532549_PlaylistManager.class);
                loadIntent.putExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.FILENAME",
                        "Audio532549_playlist.json");
                loadIntent.putExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
                startService(loadIntent);
            } else {
                Playlist.PlaylistExpander playlistExpander
                        = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio532549/playlist_973594_245788_532549";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
                        R.array.Audio532549_track_files,
                        R.array.Audio532549_track_titles,
                        R.array.Audio532549_track_descriptions,
                        R.array.Audio532549_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Passing -1 takes the control colors from the toolbar theme; onToolbarSwatchReady applies
        // them again once a swatch color is known.
        applyThemeColors(-1);
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    // Both closing paths clear showingTrackInfo, so it is not
                                    // saved as visible and restored later.
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling the progress dialog stops the fetch and removes the dialog, so a
                    // later request builds a fresh one; with no task running, nothing happens.
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeResolver.getLabel(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before a refresh, so refreshPlaylistView can
                // restore it when the expanded list arrives.
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (!handled && super.onOptionsItemSelected(item)) {
            handled = true;
        }
        return handled;
    }
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            updateTrackInfoViews();
        } else if (id == 3) {
            AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        MetadataTask task = new MetadataTask(new AudioItemListener(this, audioItem));
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackResult.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    AudioInfoCallback callback = new AudioInfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String fileName = audioItem.uri;
                            // Assets sit under the playlist folder when one is set; for example
                            // folder tracks and uri a.mp3 open tracks/a.mp3, while an empty folder
                            // opens a.mp3.
                            String folder = playlist.folder;
                            if (folder == null || "".equals(folder)) {
                                // No folder to prepend
                            } else {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new AudioReloadTask(this, audioItem));
                            }
                        }
                    } else {
                        LocalInfoTask task = new LocalInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new AudioErrorTask(this));
            }
        }
    }
    /**
     * Fills the track info dialog (2) from the trackInfo fields.
     */
    void updateTrackInfoViews() {
        View view = null;
        {
            // Nothing is filled unless the dialog is marked visible and its view was inflated by
            // onCreateDialog.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or null title shows the track_has_no_title string instead of a
                    // blank line.
                    tv.setText(
                            (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                view = trackInfoView.findViewById(R.id.artist_line);
                tv = trackInfoView.findViewById(R.id.artist_text);
                // Each section (heading, divider line and text) is shown or hidden as a unit,
                // depending on whether its field has text, so empty fields leave no gaps.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                view = trackInfoView.findViewById(R.id.album_line);
                tv = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                view = trackInfoView.findViewById(R.id.year_line);
                tv = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                view = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                view = trackInfoView.findViewById(R.id.description_line);
                tv = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the new text has been laid out; scrolling at once would be clamped to
                        // the old content height.
                        final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                MenuItem item = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatMenu = repeatModeMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = repeatMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: { // Set as Ringtone -- Write file permission
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: { // Set as Notification Sound -- Write file permission
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: { // Set as Alarm Sound -- Write file permission
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refreshAds();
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
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            // The start action and player type 0 travel with the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.Soldeno.AWholeNewWorldSong.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Soldeno.AWholeNewWorldSong.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.Soldeno.AWholeNewWorldSong.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.Soldeno.AWholeNewWorldSong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.Soldeno.AWholeNewWorldSong.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.Soldeno.AWholeNewWorldSong.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.Soldeno.AWholeNewWorldSong.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Soldeno.AWholeNewWorldSong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Soldeno.AWholeNewWorldSong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Soldeno.AWholeNewWorldSong.Audio532549.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Soldeno.AWholeNewWorldSong.Audio532549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Soldeno.AWholeNewWorldSong.Audio532549.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Soldeno.AWholeNewWorldSong.Audio532549.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Soldeno.AWholeNewWorldSong.Audio532549.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio532549_PlaylistManager.isSaving(this)) {
                savePlaylistForService();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBindPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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
        // Cached view references are dropped so the next lookup finds fresh views. A null title
        // view also lets refreshPlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;
        clearRefreshProgress();
    }
    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int bodyTextColor) {
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * With -1, the primary color comes from the toolbar theme's text color; a missing theme
     * attribute leaves the previous value. Otherwise the given body text color is used. The
     * inactive color is the theme's secondary text color, or the primary color without a theme.
     * Transport controls and times get the primary color, and the shuffle and repeat indicators
     * get the inactive one.
     */
    private void applyThemeColors(int bodyTextColor) {
        int defaultColor = -1;
        int attribute = -1;
        if (bodyTextColor == -1) {
            attribute = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (attribute != 0) {
                defaultColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, attribute));
                primaryColor = defaultColor;
            }
        } else {
            primaryColor = bodyTextColor;
        }
        inactiveColor = primaryColor;
        attribute = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (attribute != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, attribute), primaryColor);
        }
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }
    /**
     * Checks that external storage is mounted, that the index is valid, that the item is not a
     * live stream, and that a ringtone target has telephony. It then starts SetRingtoneService
     * with the item, the playlist folder and the RingtoneManager type. Each failed check shows a
     * toast instead.
     */
    private void setItemAsSound(int itemIndex, int soundType) {
        String externalStorageState = Environment.getExternalStorageState();
        String message;
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemIndex))
                    audioItem = playlist.getItem(itemIndex);
                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    boolean isLive = audioItem.type.isLiveStream();
                    if (isLive) {
                        String soundTypeName = getSoundTypeName(soundType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Soldeno.AWholeNewWorldSong.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.Soldeno.AWholeNewWorldSong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Soldeno.AWholeNewWorldSong.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                        return;
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Lazily looks up and caches the total time view; it does nothing when the layout lacks it.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }
    /**
     * Moves the playlist cursor, then starts playback of that index only when the adapter has an
     * item there and the service is connected. Without a service only the cursor moves. If the
     * connection was lost, it binds again with the same intent and the connection callback
     * refreshes the UI.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter tracksAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = tracksAdapter != null ? (AudioItem) tracksAdapter.getItem(trackIndex) : null;
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Soldeno.AWholeNewWorldSong.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi rewrite the title for the new
            // track.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
            return;
        }
    }
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    /**
     * Builds the analytics event name, audio_event.
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other type, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int soundType) {
        String name = null;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }
    /**
     * statusText is updated even when the view is missing, so saved state and later comparisons
     * still see the latest title.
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
    /**
     * Seeds the manager's current playlist with an expander built from the path and saved modes,
     * then asks the manager to expand the track resource arrays and save the result to the
     * playlist file. The answer comes back as a PLAYLIST_EXPANDED or ERROR broadcast, and the
     * refresh spinner shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Soldeno.AWholeNewWorldSong.Audio532549.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio532549_PlaylistManager.class);
        Playlist.PlaylistExpander expander
                = new Playlist.PlaylistExpander(this);
        expander.path = "Audio532549/playlist_973594_245788_532549";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio532549_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio532549_track_files);
        intent.putExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio532549_track_titles);
        intent.putExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio532549_track_descriptions);
        intent.putExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio532549_track_types);
        intent.putExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.FILENAME",
                "Audio532549_playlist.json");
        intent.putExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        updateRefreshMenu();
    }
    /**
     * Creates the adapter on the first call and swaps its playlist afterwards, restores the list
     * scroll from the listIndex preference, and then may start playback. A pending autoplay track
     * plays if the service is stopped, or paused on another playlist, and is consumed either way.
     * Otherwise needsPlaylistStart plays track 0 under the same condition.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            int layoutId = R.layout.audio_list_row_audio532549;
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist, layoutId);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter customAdapter
                    = (PlaylistAdapter) recyclerView.getAdapter();
            if (customAdapter != null) {
                customAdapter.setPlaylist(playlist);
            }
        }
        // listIndex lives in the activity's own preferences, written by savePlaylistState, and is
        // separate from the named file that holds the modes.
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        if (sharedPref != null) {
            int listIndex = sharedPref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            boolean same = false;
            if (autoPlayTrack >= 0) {
                same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!needsPlaylistStart) {
                return;
            } else {
                same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            }
            needsPlaylistStart = false;
        }
    }
    /**
     * Named preference file holding REPEAT_MODE and PLAYLIST_MODE, shared by the getters and
     * setters for the modes.
     */
    @Nullable
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.Soldeno.AWholeNewWorldSong.AudioActivity", MODE_PRIVATE);
    }
    /**
     * Reads the stored repeat mode, defaulting to OFF when nothing is stored; the stored string
     * must be a RepeatMode constant name.
     */
    @NonNull
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            // Nothing saved; fall back to current status.
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }
    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL when nothing is stored; the stored
     * string must be a ShuffleMode constant name.
     */
    @NonNull
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            // Nothing saved; fall back to current status.
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }
    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state and current index, in the activity's preferences.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * Central gate for the UI: true only when the service is bound, a playlist is loaded, and the
     * service holds the same playlist as this activity.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }
    /**
     * Write-settings access needs a runtime grant only from API 23 on; older platforms report it
     * as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }
    /**
     * A device counts as having telephony unless the telephony manager reports PHONE_TYPE_NONE; a
     * missing manager is treated as having telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        int phoneType = TelephonyManager.PHONE_TYPE_NONE;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            phoneType = tm.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = true;
            }
        } else {
            hasTelephony = true;
        }
        return hasTelephony;
    }
    /**
     * Expands the refresh item's action view as a progress indicator if the menu exists; otherwise
     * it sets progressPending so onCreateOptionsMenu shows it later.
     */
    private void updateRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }
    /**
     * Collapses the refresh indicator if the item exists, and cancels any deferred progress
     * request either way.
     */
    void clearRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }
    /**
     * Rebuilds the playback controls from the service. While the service plays this playlist, the
     * seek bar is enabled with the track duration as its maximum, the position and times are
     * filled in, the progress updater starts if playing, and user drags seek the service.
     * Otherwise the controls reset to an idle no_track state and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only if no title view has been found yet
                    // or the status still reads no_track, so an error message set by a broadcast
                    // is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the service, since progress set by code also
                        // triggers this callback; the time label follows the thumb during the
                        // drag.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter tracksAdapter = recyclerView.getAdapter();
                if (tracksAdapter != null) {
                    tracksAdapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Places the activity playlist in the manager's static holder and asks the manager to write it
     * to the playlist file the service can reload.
     */
    private void savePlaylistForService() {
        final Intent intent = new Intent("com.Soldeno.AWholeNewWorldSong.Audio532549.PlaylistManager.action.SAVE", null,
                this, Audio532549_PlaylistManager.class);
        intent.putExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.FILENAME",
                "Audio532549_playlist.json");
        Audio532549_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Stops blinking and forces the time back to visible, so it does not stay hidden if blinking
     * stopped in the hidden phase; it does nothing before the time view has been looked up.
     */
    void stopBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
