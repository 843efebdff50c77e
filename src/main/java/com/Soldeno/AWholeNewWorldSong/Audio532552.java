/*
 * Shows a playlist of audio tracks, drives a bound playback service through start intents, and
 * keeps a playback bar of seek bar, times, title, play/pause, shuffle and repeat in step with the
 * service's local broadcasts. On create the playlist is either built at once from resource arrays
 * or requested from the playlist manager service, whose LOADED or EXPANDED broadcast hands it back
 * to be merged with whatever playlist the service already holds. onStart binds the playback and
 * cache services and registers three receivers, and onStop unbinds and unregisters them, so
 * broadcasts reach this screen only between those calls. Track context menus lead to a track-info
 * dialog filled by background tasks, to setting a track as ringtone, notification or alarm sound
 * after permission steps, to sharing and to cache actions, while CacheSyncTask reconciles cache
 * records with files on disk. Shuffle and repeat modes persist in a shared preferences file, and
 * the list position in the activity's own preferences.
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

public class Audio532552 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Request codes for the storage-permission prompt. setSoundWithPermission stores one in
     * permissionRequestCode, and both its granted branch and onRequestPermissionsResult map it
     * back to a RingtoneManager type: 1 to ringtone, 2 to notification sound, 3 to alarm sound.
     */
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;

    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;

    private static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;

    private static boolean firstRun = true;

    /**
     * Static, so one helper serves every instance of this screen; isParentReachable delegates to
     * it.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    /**
     * -1 means not yet resolved. onCreate resolves it once through ThemeResolver, and both share
     * actions pass it to ThemeResolver.getLabel for the fallback share text.
     */
    int accentColor = -1;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It survives
     * recreation under the StatusText key, and several handlers compare it with the no_track
     * string to decide whether a real title is showing.
     */
    private String trackTitleText;

    /**
     * Together with pendingItemIndex this records a sound-setting request that waits on a dialog,
     * a permission prompt or the system settings screen. -1 in both means nothing is pending, and
     * the handlers that finish or abandon a request reset both.
     */
    private int permissionRequestCode = -1;

    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so quickly repeated mode changes replace the shown text
     * instead of queuing one toast per tap.
     */
    private Toast toast = null;

    /**
     * These four flags gate both the creation of the matching track context-menu entries and the
     * handling of those entries in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /**
     * Decides whether onCreateOptionsMenu keeps the toolbar share action or removes it.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity, the main thread; showTrackInfo and onPrepareDialog use it to run dialog
     * work there.
     */
    private final Handler handler = new Handler();

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; updateTrackInfoViews and
     * onSaveInstanceState look up its children.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track-info scroll view. It is saved from the live view in
     * onSaveInstanceState and applied again after layout by updateTrackInfoViews; showTrackInfo
     * resets it to 0 for each new item.
     */
    int trackInfoScrollY;

    /**
     * Ids for the managed dialogs: showDialog with one of them calls onCreateDialog once and
     * onPrepareDialog on every show.
     */
    static final int DIALOG_TRACK_INFO = 2;

    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Text of the track-info dialog sections. showTrackInfo fills them, onSaveInstanceState and
     * onCreate carry them across recreation, and updateTrackInfoViews hides any section whose
     * string is null or empty.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * True from showTrackInfo until the track-info dialog is confirmed or cancelled;
     * updateTrackInfoViews does nothing while it is false.
     */
    boolean showingTrackInfo;

    /**
     * Item whose info is being fetched or waits to be fetched. onPrepareDialog for
     * DIALOG_GET_TRACK_INFO reads it to start the fetch, showTrackInfo and cancellation clear it,
     * and it is saved as a parcelable so a recreated activity fetches again.
     */
    AudioItem pendingItem;

    /**
     * Marked volatile so a write on one thread is seen by reads on another. isNewHtml compares a
     * stream URI against it, and it is kept across recreation under the LastBad7Html key.
     */
    volatile String lastHtml;

    /**
     * The running fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask currentTask;

    /**
     * Result of Playlist.isExpandable for this screen's resource arrays. It decides whether
     * onCreate loads the playlist through the manager service or builds it locally, and also gates
     * saving in onStop and ad refresh in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Request to play the first track once both the playlist and the playback service are ready;
     * onCreate starts it false, and refreshPlaylistView and the service connection clear it after
     * acting.
     */
    private boolean autoPlayPending;

    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again by onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action found in the options menu; null before the menu exists or when
     * needRefreshAction led to its removal.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when startRefreshAnimation runs before the refresh item exists, so onCreateOptionsMenu
     * can start the animation later; saved as StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;

    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * The playlist this screen shows. onCreate builds it or the manager's broadcasts replace it,
     * and when the service already holds the same playlist the connection adopts the service's
     * instance so both share one object.
     */
    private Playlist playlist;

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Tint for the playback controls and time texts. applyThemeColors overwrites it at the end of
     * onCreate when the toolbar theme gives a text color, and again from onToolbarSwatchReady.
     */
    private int primaryColor = -0x20000001;

    /**
     * Tint for the shuffle and repeat indicators in their off state; applyThemeColors derives it
     * from primaryColor.
     */
    private int secondaryColor = -0x20000001;

    /**
     * Toolbar swatch color painted behind the controls bar.
     */
    private int toolbarColor;

    /**
     * Track index from the AutoPlayTrack intent extra; -1 means no auto-play. It is consumed at
     * most once, by refreshPlaylistView or by the service connection, whichever first sees both a
     * playlist and the service.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Set in onCreate and used by onStart and onStop to register and unregister the three
     * receivers; the lifecycle runs onCreate first, so it is set by then.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Non-null exactly while registered: onStart creates and registers each receiver only if its
     * field is null, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * bindRequested is set when bindService is called and serviceBound when the connection
     * arrives. onStart skips binding while either is true, and onStop unbinds if either is, so a
     * bind still in flight is undone too.
     */
    private boolean bindRequested = false;

    /**
     * Playback service instance taken from the binder in onServiceConnected and cleared in
     * onDestroy.
     */
    private AudioService audioService;

    private boolean serviceBound = false;

    /**
     * Cache service and its bind flag, set by cacheServiceConnection; onStop unbinds only when
     * cacheBound is true.
     */
    private AudioCacheService audioCacheService;

    private CacheConnection cacheListener;

    private boolean cacheBound;

    /**
     * Background sync started on each cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Name of the saved playlist file passed with every LOAD and SAVE request to the playlist
     * manager.
     */
    private static final String PLAYLIST_JSON_FILENAME = "Audio532552_playlist.json";

    /**
     * File name handed to the cache service's requestCurrentFile when it connects.
     */
    private static final String CACHE_DATA_FILENAME = "audio_cache.dat";

    /**
     * 24 * 60 * 60000 = 86,400,000 ms, one day. onCreate passes it as MAX_AGE_MILLISECS when
     * loading the saved playlist, or 0 instead while track info is showing or being fetched.
     */
    private static final long DEFAULT_AUTO_REFRESH_TIME = 24 * 60 * 60000L;

    /**
     * Request code for the system write-settings screen; it differs from the permission codes 1 to
     * 3, so onActivityResult can tell this result apart.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * View references cached by lazy lookups; onStop clears seekBar and trackTitleView so they are
     * found again after the next start.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Yields "audio_event": the lowercase of "Audio" joined to "_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other type throws
     * IllegalArgumentException, so callers may pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int type) {
        int nameId = R.string.ringtone;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * Stores the text before touching the view, so trackTitleText stays correct even when the
     * layout has no title view; the view is looked up once and then reused.
     */
    private void setTrackTitle(String title) {
        trackTitleText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Both time setters cache their view on first lookup and drop the text without error if the
     * layout lacks it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is set and tints it primaryColor; SEQUENTIAL resets the
     * plain shuffle drawable and tints it secondaryColor. Any other mode gets the same look and
     * returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color = secondaryColor;
            switch (mode) {
                case SHUFFLE:
                    color = primaryColor;
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the repeat drawable, both tinted
     * primaryColor; OFF and any other mode show the repeat drawable in secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            int color = secondaryColor;
            switch (mode) {
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The SRC_IN tint applied after the switch replaces this theme tint, so the
                    // icon ends up in primaryColor.
                    button.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * -1 for primary means take the text color of the toolbar theme; if the theme attribute is
     * missing, primaryColor keeps its previous value. secondaryColor starts equal to primaryColor
     * and becomes the theme's secondary text color for it when a toolbar theme exists. Each
     * control found in the layout is then tinted, the shuffle and repeat indicators with
     * secondaryColor and the rest with primaryColor.
     */
    private void applyThemeColors(int primary) {
        if (primary == -1) {
            int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primary = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                primaryColor = primary;
            }
        } else {
            primaryColor = primary;
        }

        secondaryColor = primaryColor;
        int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        ImageView img = findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        img = findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * Group ids for track context-menu entries: the item id of each entry is the track's playlist
     * index, and onContextItemSelected switches on the group to pick the action. Group 15 is
     * handled like MENU_GROUP_PLAY.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_DOWNLOAD_FILE = 12;
    private static final int MENU_GROUP_OFFLINE = 11;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_DELETE_FILE = 19;

    /**
     * itemIndex is the playlist index of the chosen track. The checks run in order: external
     * storage mounted, playlist present, index valid, track not a live stream, and a phone radio
     * present when the type is a ringtone. Each failure shows a toast and starts nothing.
     */
    private void startSetRingtoneService(int itemIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone radio; notification and alarm sounds
                    // can still be set on a device without one.
                    if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.Soldeno.AWholeNewWorldSong.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.Soldeno.AWholeNewWorldSong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.Soldeno.AWholeNewWorldSong.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * type is one of the PERMISSIONS_REQUEST_* codes, not a RingtoneManager type, and itemIndex is
     * the playlist index. Both are stored first because every path that finishes the request reads
     * the stored pair, not these parameters. Those paths are the rationale dialog,
     * onRequestPermissionsResult and onActivityResult.
     */
    private void setSoundWithPermission(int type, int itemIndex) {
        permissionRequestCode = type;
        pendingItemIndex = itemIndex;

        // WRITE_EXTERNAL_STORAGE is checked on every call, including the re-entry from
        // onActivityResult after the write-settings screen.
        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale branch shows a confirm dialog first; OK asks for the permission with
            // the stored code, while Cancel, any other button or dismissing the dialog drops the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio532552.this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(message, confirmListener, cancelListener);
            } else {
                // The request code is the PERMISSIONS_REQUEST_* value itself, so
                // onRequestPermissionsResult can map it back to a sound type.
                ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Already granted: the stored code picks the sound type, e.g. 2 maps to
            // TYPE_NOTIFICATION, and the pending pair is cleared whether or not a service was
            // started.
            switch (permissionRequestCode) {
                case PERMISSIONS_REQUEST_SET_RINGTONE:
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back
     * presses and outside taps reach the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, confirmListener).setNegativeButton(android.R.string.cancel, confirmListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Same stored-pair scheme as setSoundWithPermission, but OK opens the system screen that lets
     * this app change system settings. Its result returns to onActivityResult under
     * REQUEST_WRITE_SETTINGS_PERMISSION, which resumes with the stored pair.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        permissionRequestCode = type;
        pendingItemIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A package: URI opens the settings screen on this app's own entry.
                        intent.setData(Uri.parse("package:com.Soldeno.AWholeNewWorldSong"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    default:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(message, confirmListener, cancelListener);
    }

    /**
     * Below API 23 the write-settings right comes with the install, so only newer versions ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as capable; only a reported PHONE_TYPE_NONE, as on devices
     * without a phone radio, hides and blocks the ringtone option.
     */
    private boolean isPhoneCapable() {
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (mgr == null) || (mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * With the menu item present the animation starts at once; otherwise the request is parked in
     * refreshInProgress and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Can run before the menu exists; it still clears a parked request.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Creates the adapter once, and on later calls swaps the playlist into the existing one. It
     * then restores the list position saved by saveListPosition. Auto-play only starts when the
     * service is stopped, or is paused on a different playlist, so a track the service is
     * already playing is not restarted.
     */
    private void refreshPlaylistView() {
        // Nothing to draw before onCreate has found the recycler view.
        if (recyclerView == null) {
            return;
        }

        // The adapter gets this activity as both track-click and context-menu listener.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio532552);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's private preferences file, separate from the shared
        // file returned by getPrefs().
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Row index stored by saveListPosition, 0 when none was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // An explicit auto-play index wins over autoPlayPending. Example: the service is paused on
        // another playlist with autoPlayTrackIndex 4, so track 4 plays; paused on this same
        // playlist, nothing plays but the index is still reset to -1.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean differentPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean differentPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            // Reached only after one of the two auto-play branches, so a request is dropped even
            // when the service state kept it from playing.
            autoPlayPending = false;
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up by setCurrentTimeText. The blinker
     * toggles that view's visibility, so it is made visible again once stopped.
     */
    void stopTimeBlink() {
        if ((timeBlinker != null) && (currentTimeView != null)) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The runnable reads timeBlinkVisible only when it runs, so declaring that field below is
     * fine. Because it starts false, the first tick hides the time text.
     */
    private Blinker timeBlinker = new Blinker(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        int visibility = View.VISIBLE;
                        if (timeBlinkVisible) {
                            visibility = View.VISIBLE;
                        } else {
                            visibility = View.INVISIBLE;
                        }
                        currentTimeView.setVisibility(visibility);

                        timeBlinkVisible = !timeBlinkVisible;
                    }
                }
            }
    );

    private boolean timeBlinkVisible = false;

    /**
     * Hands the manager a fresh playlist shell through the static setCurrentPlaylist rather than
     * the intent; the intent carries only resource array ids, the file name and the save flag. The
     * outcome comes back as PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver, which stops the
     * refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Soldeno.AWholeNewWorldSong.Audio532552.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio532552_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio532552/playlist_973594_245788_532552";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Modes come from the shared preferences, so the rebuilt playlist keeps the user's stored
        // choice.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Audio532552_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio532552_track_files);
        intent.putExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio532552_track_titles);
        intent.putExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio532552_track_descriptions);
        intent.putExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio532552_track_types);
        intent.putExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
        intent.putExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The playlist goes through the static setter, not the intent, and is set before the service
     * is started.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.Soldeno.AWholeNewWorldSong.Audio532552.PlaylistManager.action.SAVE", null, Audio532552.this, Audio532552_PlaylistManager.class);
        intent.putExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
        Audio532552_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts, and the parentheses when all
     * three are empty, then appends the URI for remote items. Example: title T, artist A, no
     * album, year Y gives "T (A, Y)"; with no title the URI alone is used, and a null item gives
     * an empty string. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying = title + " (";

                    if (haveArtist) {
                        nowPlaying += artist;
                        if (haveAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlaying += album;
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Moves the playlist cursor first, then starts playback through a PLAY intent carrying the
     * index. Nothing plays while the service is unknown or the adapter has no item at that index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.Soldeno.AWholeNewWorldSong.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes refreshPlaybackUi's title check true, so
                // the new now-playing text replaces the old title.
                trackTitleView = null;
                // When not bound, binding with the play intent leads to onServiceConnected, which
                // refreshes the playback bar itself.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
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
            if ("com.Soldeno.AWholeNewWorldSong.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.Soldeno.AWholeNewWorldSong.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles results from the playlist manager service. LOADED and EXPANDED both swap in the
     * manager's playlist, reapply the stored shuffle and repeat modes, merge it with the service's
     * playlist and redraw; only LOADED writes the file back and restarts the paused blink, and
     * only EXPANDED stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Soldeno.AWholeNewWorldSong.Audio532552.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's playlist with
                // the previously shown one; it is also true when the service holds no playlist
                // yet.
                boolean needStart = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // Read from the preferences before the swap, so the user's stored modes override
                // whatever the loaded file carried.
                Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio532552_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;

                    mergePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the playlist back now that mergePlaylist may have copied the
                    // service's current index and player state into it.
                    savePlaylistFile();

                    if (needStart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    refreshPlaybackUi();
                    // A paused service on this playlist makes the time text blink, as
                    // onServiceConnected also does.
                    if ((audioService != null) && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.Soldeno.AWholeNewWorldSong.Audio532552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist came back, so it is built by expansion instead; that request
                // ends in PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.Soldeno.AWholeNewWorldSong.Audio532552.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needStart = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio532552_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;

                    mergePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (needStart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // Outside the null check, so the animation stops even when the manager returned no
                // playlist.
                stopRefreshAnimation();
            } else if ("com.Soldeno.AWholeNewWorldSong.Audio532552.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.Soldeno.AWholeNewWorldSong.Audio532552.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name no PlaylistStatus has;
                    // only ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles a newly loaded playlist with the one the service holds, then hands it to the
     * service. When the service's list neither matches nor isSameAs the new one, the service keeps
     * its own list. Otherwise, unless they match, the current track is carried over: the service's
     * index if it still points at its current item, else that item looked up in the new list,
     * first as an item and then by URI. Example: the service index is -1 while it plays X, X is
     * the sixth entry of the new list, so index 5 becomes current.
     */
    private void mergePlaylist(Playlist updatedPlaylist) {
        if ((audioService != null) && (updatedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();

                // Both callers set playlist to updatedPlaylist first, so this compares the
                // service's list with the new one.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(updatedPlaylist)) {
                        // Returning here also skips setPlaylist below, so the service keeps
                        // playing its own list.
                        return;
                    }

                    int newTrackIndex = servicePlaylist.getCurrentIndex();

                    if ((newTrackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newTrackIndex = updatedPlaylist.indexOf(currentItem);
                            if (newTrackIndex == -1) {
                                newTrackIndex = updatedPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }

                    // A lookup miss leaves -1, which is not a valid index, so the new list keeps
                    // its own current index.
                    if (updatedPlaylist.isValidIndex(newTrackIndex)) {
                        updatedPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }

                // Copied in both the matching and the carried-over case; saveListPosition later
                // stores it as playerState.
                updatedPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(updatedPlaylist);
            audioService.playerType = 0;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio532552_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * primary colors the controls bar; secondary is handed to applyThemeColors, where -1 means
     * fall back to the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(secondary);
    }

    /**
     * Play hands the shown playlist to the service before the play intent, starting at the
     * playlist's current index, or 0 without a playlist. Prev and next drive the service only
     * while it plays this playlist; otherwise they just move the local cursor and redraw the list.
     * Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio532552.this, audioService.getClass());
                    intent.putExtra("com.Soldeno.AWholeNewWorldSong.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Soldeno.AWholeNewWorldSong.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio532552.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio532552.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio532552.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio532552.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio532552.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio532552.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
    }

    /**
     * Rebuilds the playback bar from the service; onStart, the service connection, the Playing
     * broadcast and playTrackAt call it. While the service plays this playlist the seek bar spans
     * the track duration, the times are formatted, a -1 position or duration shows 0:00, and a
     * progress poll is scheduled 1000 ms ahead if playing. Otherwise everything resets to the
     * no_track placeholder and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when it was never set, shows the placeholder, or
                    // its cached view was dropped, as playTrackAt does.
                    if ((trackTitleView == null) || (trackTitleText == null) || trackTitleText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeText = "0:00";
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeText = TimeFormat.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();
                    timeText = "0:00";
                    if (duration != -1) {
                        timeText = TimeFormat.format(duration);
                    }
                    setTotalTimeText(timeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener on each refresh replaces the previous one. A user drag seeks only
                // while the service plays this playlist, but the time label follows the thumb in
                // either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar v) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");

                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Gate for most service commands and for AudioServiceReceiver: true only while the service is
     * known and holds a playlist that isSameAs the shown one.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Exactly one of the two buttons is visible; pause shows only while playing this screen's
     * playlist, so a track from elsewhere leaves play visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = false;

        if (isPlaying && isPlayingPlaylist()) {
            showPause = true;
        }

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
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Polls the service once per second while it plays, rescheduling itself on the seek bar. The
     * loop ends when the service is gone, seekBar was cleared in onStop, or playback stopped.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                } else {
                    // A -1 position is passed on unchanged; ProgressBar clamps values below 0 to
                    // 0.
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Updates the playback bar from the service's local broadcasts, but only while the service
     * plays this screen's playlist; broadcasts about another playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.Soldeno.AWholeNewWorldSong.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateString = intent.getStringExtra("com.Soldeno.AWholeNewWorldSong.extra.STATE");
                // Enum.valueOf throws when the STATE extra is missing or names no state. The service
                // must always send a valid AudioService.State name.
                AudioService.State playbackState = AudioService.State.valueOf(playbackStateString);
                switch (playbackState) {
                    // Preparing already counts as playing for the buttons, with the position and
                    // time reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // Stopped blanks the title but leaves the no_track placeholder as it is.
                        if ((trackTitleText != null) && !trackTitleText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused starts the blinking time text; Preparing, Playing and Stopped stop
                    // it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                }
                // Each state change redraws the list so rows can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Soldeno.AWholeNewWorldSong.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra counts as position 0.
                    int seekPosition = intent.getIntExtra("com.Soldeno.AWholeNewWorldSong.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.Soldeno.AWholeNewWorldSong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.Soldeno.AWholeNewWorldSong.extra.NOW_PLAYING_TEXT");
                // Empty text means no track; while stopped, non-placeholder text is blanked to
                // match the Stopped handling above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped)) {
                        if ((trackTitleText != null) && !trackTitleText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.Soldeno.AWholeNewWorldSong.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.Soldeno.AWholeNewWorldSong.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.Soldeno.AWholeNewWorldSong.extra.ERROR_MESSAGE");
                // An error message replaces the title only when the extra is present.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * On connect, the playback bar is rebuilt and a paused state restarts the blink. An empty or
     * missing service playlist receives the shown one, while a service playlist that isSameAs the
     * shown one is adopted, so activity, adapter and service share one instance. Pending auto-play
     * then runs without the busy check that refreshPlaylistView applies.
     */
    private ServiceConnection playlistServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder svc) {
            // The checks below still test audioService for null before use.
            audioService = (AudioService) ((ServiceBinder) svc).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            if ((audioService != null) && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared here; the service reference is dropped in onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect it asks the cache service for the current cache data file, passes this screen's
     * cache file name to addToPurgeQueue, and starts one CacheSyncTask, whose activity field must
     * be set before execute.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder svc) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) svc).serviceRef.get();
            cacheBound = true;
            audioCacheService.requestCurrentFile(CACHE_DATA_FILENAME);
            audioCacheService.addToPurgeQueue("Audio532552_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio532552.this;
            cacheTask.execute();
        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Clears the fetch state and posts the dialog swap to the handler. With metadata, the title
     * becomes the item title, two line separators and the stream title, and five metadata entries
     * follow: status, current and unique listeners, peak, max and bitrate. Artist, album and year
     * are always cleared, so those sections stay hidden.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // removeDialog also drops the managed instance, so a recreated activity does
                    // not bring the progress dialog back.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String metadataText = "";
                    // A null result or TrackResult.empty() shows only the item title and
                    // description, with no stream metadata section.
                    if ((result != null) && (result != TrackResult.empty())) {
                        String nl = System.getProperty("line.separator");

                        if (result.getTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + result.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // serverStatus is an int; any non-zero value counts as online.
                        metadataText += getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
                        metadataText += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl;
                        metadataText += getString(R.string.metadata_peak_listeners, result.peakListeners) + nl;
                        metadataText += getString(R.string.metadata_max_listeners, result.maxListeners) + nl;
                        metadataText += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = metadataText;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // The description always comes from the item, with or without metadata.
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the track-info dialog from the trackInfo strings. Each section after the title toggles
     * its heading, divider line and text together: visible with text when its string is non-empty,
     * GONE otherwise. The saved scroll is restored by a post after layout, and only when the
     * description section is shown.
     */
    void updateTrackInfoViews() {
        if (!showingTrackInfo) {
            return;
        }

        if (trackInfoView != null) {
            TextView tv = trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                // An empty title falls back to track_has_no_title.
                tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            tv = trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            tv = trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            tv = trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            tv = trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * A null URI is never new; while lastHtml is null, any non-null URI is.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastHtml);
    }

    /**
     * Managed dialogs: this runs once per id until removeDialog, while onPrepareDialog runs on
     * each show. The info dialog clears showingTrackInfo on OK or cancel; cancelling the progress
     * dialog cancels the running fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled; otherwise the dialog just closes.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Showing DIALOG_GET_TRACK_INFO is what starts the fetch, so a progress dialog restored after
     * recreation fetches again for the restored pendingItem. Live streams use MetadataTask only
     * when their URI differs from lastHtml and otherwise show info at once without metadata;
     * assets go to AssetInfoTask, everything else to LocalInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                updateTrackInfoViews();
                break;

            case DIALOG_GET_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            MetadataTask task = new MetadataTask(new Audio532552ItemListener(this, item));
                            currentTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        Audio532552InfoCallback callback = new Audio532552InfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            currentTask = task;
                            try {
                                String fileName = item.uri;
                                String folder = playlist.folder;
                                // Joins folder and URI, e.g. folder f and URI a.mp3 give f/a.mp3;
                                // a null or empty folder leaves a.mp3.
                                String path = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio532552ReloadTask(this, item));
                                }
                            }
                        } else {
                            LocalInfoTask task = new LocalInfoTask(callback);
                            currentTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after a restore without one, the progress
                    // dialog is removed and the failure shown.
                    if (handler != null) {
                        handler.post(new Audio532552ErrorTask(this));
                    }
                }
            }
            break;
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
     * Saves the list position on every pause, so refreshPlaylistView can scroll back after
     * recreation or reload.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();

        retainingConfig = false;
    }

    /**
     * Stores the first fully visible row; RecyclerView.NO_POSITION, as for an empty list, becomes
     * 0. Player state and current track go into the same activity-private file, and commit writes
     * synchronously.
     */
    private void saveListPosition() {
        if ((layoutManager == null)) {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Store for the shuffle and repeat modes; its name and keys hold no playlist id, so the modes
     * are not tied to this playlist.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.Soldeno.AWholeNewWorldSong.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name wins, defaulting to SEQUENTIAL; valueOf throws IllegalArgumentException if
     * the stored name is not a ShuffleMode. The playlist, the service and SEQUENTIAL are tried
     * only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the shown playlist, shuffling it for SHUFFLE, then to the service's
     * playlist, which is shuffled separately only when it does not match the shown one. The icon,
     * the stored mode name and a toast for a non-empty msg follow.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameAsPlaylist = (playlist != null) ? servicePlaylist.matches(playlist) : false;
                if (!sameAsPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Same scheme as getShuffleMode, with OFF as the default and REPEAT_MODE as the key.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The service receives the mode through its setter and the shown playlist through its field;
     * icon, stored name and optional toast follow as for shuffle.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * The first call creates the toast with empty text; later calls reuse it with setText.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Cancels a running info fetch and drops the pending item and the service reference before the
     * base teardown.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Binds the playback service with a START intent, and the cache service with it, only when
     * neither bind flag is set; then registers the receivers for service, ringtone and
     * playlist-manager broadcasts and draws the playback bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.Soldeno.AWholeNewWorldSong.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Soldeno.AWholeNewWorldSong.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Soldeno.AWholeNewWorldSong.broadcast.STATE_CHANGED");
            filter.addAction("com.Soldeno.AWholeNewWorldSong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Soldeno.AWholeNewWorldSong.broadcast.POSITION_CHANGED");
            filter.addAction("com.Soldeno.AWholeNewWorldSong.broadcast.TRACK_CHANGED");
            filter.addAction("com.Soldeno.AWholeNewWorldSong.broadcast.ERROR");
            // A local broadcast matches a filter only if all its categories are in the filter, so
            // CATEGORY_DEFAULT is added to each one.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Soldeno.AWholeNewWorldSong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Soldeno.AWholeNewWorldSong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Soldeno.AWholeNewWorldSong.Audio532552.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Soldeno.AWholeNewWorldSong.Audio532552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Soldeno.AWholeNewWorldSong.Audio532552.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Soldeno.AWholeNewWorldSong.Audio532552.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Soldeno.AWholeNewWorldSong.Audio532552.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is saving already, cancels the cache sync,
     * unbinds both services, unregisters all three receivers and drops cached views, undoing
     * onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio532552_PlaylistManager.isSaving(this)) {
                savePlaylistFile();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playlistServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Wires up the controls and list, restores the dialog and refresh state, reads the auto-play
     * extra, then gets a playlist. Unless the manager is already loading, an expandable playlist
     * is requested from the saved file and arrives later through PlaylistManagerReceiver, while a
     * plain one is built from the resource arrays at once. When the manager is already loading,
     * the broadcast is awaited and the refresh spinner restored if it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio532552_activity_title);

        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id of the inflated layout's root instead of overriding it.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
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

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // The recycler's own size does not depend on its content, so adapter changes need no
        // relayout of the recycler itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ThemeResolver.resolve(this);
        }

        boolean shouldGetTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A showing info dialog or a pending fetch both call for fetching again.
            shouldGetTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                shouldGetTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            trackTitleText = savedInstanceState.getString("StatusText");
            if (trackTitleText != null) {
                setTrackTitle(trackTitleText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction", false);
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        if (!Audio532552_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio532552_track_types, R.array.Audio532552_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = DEFAULT_AUTO_REFRESH_TIME;
                // maxAge drops to 0 while track info is showing or wanted; otherwise it is one
                // day.
                if (showingTrackInfo || shouldGetTrackInfo) {
                    maxAge = 0;
                }
                Intent loadIntent = new Intent("com.Soldeno.AWholeNewWorldSong.Audio532552.PlaylistManager.action.LOAD", null, Audio532552.this, Audio532552_PlaylistManager.class);
                loadIntent.putExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
                loadIntent.putExtra("com.Soldeno.AWholeNewWorldSong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio532552.this);
                builder.path = "Audio532552/playlist_973594_245788_532552";

                Playlist.PlaylistExpander expander = builder.fromResources(Audio532552.this, R.array.Audio532552_track_files, R.array.Audio532552_track_titles, R.array.Audio532552_track_descriptions, R.array.Audio532552_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = Audio532552.this.getClass().getName();

                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            // Restored state already holds these flags; only a fresh start computes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio532552_track_types, R.array.Audio532552_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio532552_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys change the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes the tint follow the toolbar theme until onToolbarSwatchReady supplies a color.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Keys mirror the reads in onCreate. The scroll position is taken from the live dialog only
     * while it shows; otherwise the key is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", trackTitleText);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The share action is shown with its icon when room allows; the refresh item stays only when
     * needRefreshAction is set, and a refresh parked before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens; ONE_TRACK
     * maps to repeat_mode_single, ALL_TRACKS to repeat_mode_all and anything else to
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                int itemId = (currentMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = sub.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (currentMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = sub.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Saving the position first lets refreshPlaylistView return to it once the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share: {
                // Share text prefers the service's now-playing text, unless it is empty or the
                // placeholder, plus the URI of a remote current item; without a service track it
                // uses the shown playlist's current item, and the accent label is the last resort.
                String playingText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String streamTitle = audioService.getNowPlayingText();
                    if ((streamTitle != null) && (streamTitle.length() > 0) && !streamTitle.equals(getString(R.string.no_track))) {
                        playingText = getString(R.string.listening_to, streamTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (playingText.length() > 0) {
                            playingText += " ";
                        }
                        playingText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    playingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (playingText.length() == 0) {
                    playingText = getString(R.string.listening_to, ThemeResolver.getLabel(Audio532552.this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playingText);
                startActivity(intent);

                handled = true;
            }
            break;
            // Repeat entries act only with a playlist; otherwise handled stays false and super
            // gets the item.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;
            // handled stays false for both shuffle entries, so the selection also reaches
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
            }
            break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio532552.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;
            case R.id.goto_current_track:
                Toast.makeText(Audio532552.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (handled) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Ads refresh on restart only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refreshAds();
        }
    }

    /**
     * Back from the write-settings screen: with the right granted, the stored request goes on to
     * the storage-permission step; without it, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (pendingItemIndex != -1)) {
                    setSoundWithPermission(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The pending index is read from the field, since the callback carries only the request code.
     * An empty results array, as for an interrupted prompt, starts nothing. The pair is cleared
     * afterwards for every code, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }

        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the track index, which onContextItemSelected reads back. An invalid
     * index leaves the menu empty; a null item still gets the sound and share entries under a
     * generic header.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(MENU_GROUP_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id. Sound entries first check the write-settings right and ask for
     * it when missing, both with the same request code. Handled groups return true even when their
     * checks fail, so the item is consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // -1 means no index is attached, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        // the menu item id holds the playlist index of the selected track
        int groupId = item.getGroupId();
        switch (groupId) {
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to start the fetch.
                        pendingItem = selectedItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                return true;
            case MENU_GROUP_SET_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSIONS_REQUEST_SET_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, itemId);
                    }
                }
                return true;
            case MENU_GROUP_SET_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, itemId);
                    }
                }
                return true;
            case MENU_GROUP_SET_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, itemId);
                    }
                }
                return true;
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String playingText = buildNowPlayingText(selectedItem);
                            if (playingText.length() == 0) {
                                playingText = getString(R.string.listening_to, ThemeResolver.getLabel(Audio532552.this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, playingText);
                        } else {
                            Toast.makeText(Audio532552.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio532552.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Builds a PendingIntent that plays this track in the audio service and passes it with
            // the download request, either to the bound cache service or in an AUTOPLAY start
            // intent. The play intent also carries the playlist id, the manager prefix, the title
            // and a second PendingIntent wrapping a playlist LOAD request.
            case MENU_GROUP_OFFLINE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own NotificationIds.next() request code;
                        // PendingIntents with equal intents and the same code would be the same
                        // object.
                        int requestCode = NotificationIds.next();
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.Soldeno.AWholeNewWorldSong.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.Soldeno.AWholeNewWorldSong.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.Soldeno.AWholeNewWorldSong.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.Soldeno.AWholeNewWorldSong.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.Soldeno.AWholeNewWorldSong.extra.PLAYLIST_MANAGER_PREFIX", Audio532552_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.Soldeno.AWholeNewWorldSong.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio532552_PlaylistManager.createLoadIntent(this, PLAYLIST_JSON_FILENAME);
                        playIntent.putExtra("com.Soldeno.AWholeNewWorldSong.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service == null) {
                            Toast.makeText(Audio532552.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.enqueueFileDownload(selectedItem.uri, false, true, service);
                        } else {
                            Intent downloadIntent = new Intent("com.example.AWholeNewWorldSong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.example.AWholeNewWorldSong.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.example.AWholeNewWorldSong.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.example.AWholeNewWorldSong.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            // Download only: the bound service is used directly, else a DOWNLOAD start intent with
            // AUTOPLAY false.
            case MENU_GROUP_DOWNLOAD_FILE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selectedItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.example.AWholeNewWorldSong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.example.AWholeNewWorldSong.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("com.example.AWholeNewWorldSong.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        audioCacheService.cancelFileDownload(selectedItem.uri);
                        return true;
                    }
                }
                return true;
            case MENU_GROUP_PLAY:
            case 15:
                playTrackAt(itemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing.
            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            // Resetting the current track also seeks the service to 0; for any other track only
            // the stored position in the cache service goes back to 0, which needs the cache
            // service bound.
            case MENU_GROUP_RESET_POSITION:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getTrackUri(itemId), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getTrackUri(itemId), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // Deletes the cached file through the bound service or, when unbound, with a DELETE
            // start intent.
            case MENU_GROUP_DELETE_FILE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.requestPurgeCacheItem(selectedItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.example.AWholeNewWorldSong.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.example.AWholeNewWorldSong.extra.FROM_URI", selectedItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Background pass that brings the cache service's record for each track in line with files on
     * disk and with the service's playback state. It reads activity fields from the worker thread,
     * so the activity field must be set before execute. It returns true when any record changed,
     * and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio532552 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;

            // No playlist or no cache service: nothing to check, and the result is false.
            if ((activity.playlist == null) || (activity.audioCacheService == null)) {
            } else {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean sameAsPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item.
                    AudioItem currentItem = (sameAsPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked once per track, returning whether anything
                        // changed so far.
                        if (isCancelled()) {
                            return updated;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;

                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasCacheItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                // A record marked cached whose file is gone, or any cached record
                                // while caching is off, loses its flag.
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (cacheEnabled && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        File file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setFlag(path, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cacheEnabled && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        File file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                        fileExists = file.exists();
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheStatus.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // QUEUED records start downloading only with auto-download on, and
                                // only for downloadable non-live items.
                                if (autoDownload && (status == CacheItem.CacheStatus.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) && (!sameAsPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheStatus.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current track then takes its state from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused; any other state
                            // leaves the record as it is.
                            if (sameAsPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheStatus.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheStatus.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the file checks run; no playback statuses
                    // change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            return updated;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.audioCacheService.hasCacheItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (cacheEnabled && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        File file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setFlag(path, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cacheEnabled && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        File file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                        fileExists = file.exists();
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheStatus.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Every return path of doInBackground yields a boxed boolean, so this cast and the
            // unboxing below hold.
            Boolean updated = (Boolean) result;
            // A task cancelled in onStop leaves the list alone.
            if (isCancelled()) {
                return;
            }
            if (updated && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
