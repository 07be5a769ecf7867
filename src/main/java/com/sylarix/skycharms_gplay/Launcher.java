/*
 * Gates game start on mounted storage, runtime permissions and the APK expansion files, and
 * downloads the files when they are missing. onCreate first checks that external storage is
 * mounted, then asks a PermissionsWatcher for permissions; once they are granted,
 * loadResourcesAndStart either hands off to StoreActivity or starts the downloader service and
 * shows a progress screen. The downloader client stub exists only when a download is needed: it is
 * connected in onStart and disconnected in onStop. The service reports back through
 * onServiceConnected, onDownloadStateChanged and onDownloadProgress. On completion the button
 * becomes a start control that calls launchMainActivity, which saves the file paths to default
 * preferences before starting StoreActivity.
 */
package com.sylarix.skycharms_gplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.sylarix.skycharms.PermissionsWatcher;

/**
 * Main activity class, responsible for launching game and handle obb downloading if OBB file not available.
 * Inherits android activity.
 */
public class Launcher extends Activity implements IDownloaderClient {
	
	// Main expansion file information
	private int MAIN_FILE_VERSION = 222010709;
	/**
	 * Expected byte size of the main expansion file; expansionFilesDelivered passes it, with the
	 * version above, to Helpers.doesFileExist, so a file of any other size counts as not
	 * delivered.
	 */
	private long MAIN_FILE_SIZE = 63480190L;

	// Patch expansion file information
	private int PATCH_FILE_VERSION = 0;
	/**
	 * A patch version of 0 disables the patch: expansionFilesDelivered skips its check and
	 * setExpansionFiles removes the stored patch path.
	 */
	private long PATCH_FILE_SIZE = 0L;
    
    /**
     * Created only in initializeDownloadUI, so it stays null when the files already exist, and
     * connectToDownloader and onStop then do nothing.
     */
    private IStub mDownloaderClientStub;
    /**
     * Proxy to the download service, set in onServiceConnected; until then the pause/resume button
     * ignores clicks.
     */
    private IDownloaderService mRemoteService;
	
    /**
     * Written by onDownloadStateChanged and read by the button listener to choose between
     * continuing and pausing.
     */
    private boolean statePaused;
    /**
     * Prevents a second connect when initializeDownloadUI and onStart both call
     * connectToDownloader; onStop clears it so the next onStart reconnects.
     */
    private boolean downloaderConnected = false;
        
    private TextView tv_progress;
    private TextView tv_dlstatus;
    private ProgressBar pb_download;
    private Button btn_pauseresume;
    
    private PermissionsWatcher permissionsWatcher = null;
    /**
     * True only while the first permission request is pending; it keeps onResume from re-checking
     * and lets the grant callback continue only once.
     */
    private boolean waitingForPermissions = false;

    /**
     * Initializes obb dir for api >= 11, checks storage and requests permissions
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		if (Build.VERSION.SDK_INT >= 11) {
			// Required call: Set the destination for obb files for Android 3.0+.
			getObbDir();
		}

		super.onCreate(savedInstanceState);
		
		final String dialogTitle = getString(R.string.app_name);
		// When storage is not mounted, checkStorage has already shown the close dialog, and no
		// permission or download work starts.
		if (checkStorage(dialogTitle)) {
			permissionsWatcher = new PermissionsWatcher();
			permissionsWatcher.init(this, new PermissionsWatcher.PermissionCallback() {
				@Override
				public void onPermissionsGranted() {
					// The flag is cleared before continuing, so loading cannot start twice if the
					// watcher reports a grant again.
					if (waitingForPermissions) {
						waitingForPermissions = false;
						onPermissionsChecked();
					}
				}
				@Override
				public void onPermissionsNotGranted() {
					finish();
				}
			}, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.GET_ACCOUNTS });
			// A neutral background is shown while the system permission prompt is up; if nothing
			// is missing, loading starts at once.
			if (permissionsWatcher.hasUngrantedPermissions()) {
				waitingForPermissions = true;
				setContentView(R.layout.permissionsbackground);
				permissionsWatcher.checkPermissions();
			}
			else {
				onPermissionsChecked();
			}
		}
	}

	private void onPermissionsChecked() {
		// The single continuation point after permissions, reached either directly from onCreate
		// or from the grant callback.
		loadResourcesAndStart();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The watcher is null when the storage check failed, since it is created only after that
		// check passes.
		if (permissionsWatcher != null) {
			permissionsWatcher.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private boolean checkStorage(String dialogTitle) {
		String state = Environment.getExternalStorageState();
		Log.d("Sylarix", "External storage state: " + state);
		// Only the exact MEDIA_MOUNTED state passes; for example, a read-only mount reports
		// MEDIA_MOUNTED_READ_ONLY and leads to the close dialog.
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			String message = getString(R.string.storage_unavail);
			showCloseDialog(dialogTitle,message);
			return false;
		}
		return true;
	}

	/**
	 * Show dialog and close app button
	 */
	private void showCloseDialog(String title, String msg) {
		final String closeApp = getString(R.string.close_app);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so back or an outside tap cannot dismiss it; the button is the only way
		// out, and it finishes the activity.
		builder.setMessage(msg).setCancelable(false).setTitle(title)
			.setPositiveButton(closeApp, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					finish();  // Close the main window
				}
			});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Here we check if required obb files available and if not call downloader or start StoreActivity
	 */
	private void loadResourcesAndStart() {
		if (!expansionFilesDelivered()) {
			downloadAssets();
		}
		else {
			launchMainActivity();
		}
	}

	private void launchMainActivity() {
		// Must run before startActivity so StoreActivity can read the saved expansion paths from
		// default preferences.
		setExpansionFiles();
		Intent storeActivity = new Intent(this, StoreActivity.class);
		Uri data = getIntent().getData();
		// Any data Uri from the launch intent is forwarded so StoreActivity receives what opened
		// the app.
		if (data!=null) {
			storeActivity.setData(data);
		}
		startActivity(storeActivity);
		// Finishing removes the launcher from the back stack once the game activity is started.
		finish();
	}
    
	/**
	 * Start download service for OBB
	 */
	private void downloadAssets() {
		try {
			Intent launch = getIntent();
			// Rebuilds an intent that reopens this activity with the same action and categories;
			// the downloader uses the pending intent to bring the user back here.
			Intent secondLaunch = new Intent(this, getClass());
			secondLaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			secondLaunch.setAction(launch.getAction());
			if (launch.getCategories()!=null) {
				for (String category : launch.getCategories()) {
					secondLaunch.addCategory(category);
				}
			}
			// Request code 0 with FLAG_UPDATE_CURRENT reuses any earlier pending intent for this
			// activity and replaces its extras.
			PendingIntent pendingIntent = PendingIntent.getActivity(this,0,secondLaunch,PendingIntent.FLAG_UPDATE_CURRENT);
			int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this,pendingIntent,DLService.class);
			// Any result other than NO_DOWNLOAD_REQUIRED means the service has work to do, so the
			// progress screen is shown and the client connects.
			if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
				initializeDownloadUI();
				connectToDownloader();
			} else if (!expansionFilesDelivered()) {
				initializeDownloadUI();
				tv_dlstatus.setText("NO_DOWNLOAD_REQUIRED but expansion files do not exist. Please try to reinstall the application!");
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	/**
     * Subscribes on download service state messages
     */
    private void connectToDownloader() {
        // The stub is null before initializeDownloadUI, so calls from onStart on the direct-launch
        // path do nothing.
        if (mDownloaderClientStub != null && !downloaderConnected) {
            mDownloaderClientStub.connect(this);
            downloaderConnected = true;
        }
    }
	
	@Override
	protected void onResume() {
		// After the first request has settled, each resume re-checks permissions; a permission
		// found missing leads to onPermissionsNotGranted, which finishes the activity.
		if (permissionsWatcher != null && !waitingForPermissions) {
			permissionsWatcher.checkPermissions();
		}
		super.onResume();
	}
	
	@Override
	protected void onStart() {
        // Reconnects after onStop; the first connection may instead come from downloadAssets, and
        // the flag prevents a duplicate.
        connectToDownloader();
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (null != mDownloaderClientStub) {
            // Disconnecting while stopped stops service callbacks to a hidden activity; clearing
            // the flag lets onStart connect again.
            mDownloaderClientStub.disconnect(this);
            downloaderConnected = false;
        }
        super.onStop();
    }

    @Override
    public void onServiceConnected(Messenger m) {
        // Wraps the service messenger in a proxy, allows downloads over cellular, then hands over
        // this client's messenger so state and progress messages start arriving.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    /**
     * Checks whether the expansion files of the configured versions and sizes exist
     */
	private boolean expansionFilesDelivered() {
		// The file name is built from the version number; the final false argument keeps a file
		// with the wrong size on disk instead of deleting it.
		String fileName = Helpers.getExpansionAPKFileName(this, true, MAIN_FILE_VERSION);
		if (!Helpers.doesFileExist(this, fileName, MAIN_FILE_SIZE, false)) return false;
		// The patch is checked only when a positive patch version is configured; otherwise the
		// main file alone decides.
		if (PATCH_FILE_VERSION>0) {
			fileName = Helpers.getExpansionAPKFileName(this, false, PATCH_FILE_VERSION);
			if (!Helpers.doesFileExist(this, fileName, PATCH_FILE_SIZE, false)) return false;
		}
		return true;
	}
	
	/**
	 * Init download UI
	 */
	private void initializeDownloadUI() {
        // The stub is created before the layout is set; connectToDownloader later uses it to bind
        // to DLService.
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, DLService.class);
        setContentView(R.layout.downloadresources);
        tv_progress = (TextView) findViewById(R.id.tv_progress_info);
        tv_dlstatus = (TextView) findViewById(R.id.tv_dlstatus);
        pb_download = (ProgressBar) findViewById(R.id.pb_download);
        // The bar stays indeterminate until a DOWNLOADING state arrives with real progress.
        pb_download.setIndeterminate(true);
        btn_pauseresume = (Button) findViewById(R.id.btn_pause_resume);

        btn_pauseresume.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clicks before onServiceConnected are ignored; after that, statePaused picks
                // continue or pause.
                if (null != mRemoteService) {
                    if (statePaused) {
                        mRemoteService.requestContinueDownload();
                    } else {
                        mRemoteService.requestPauseDownload();
                    }
                }
            }
        });
    }
	
    /**
     * Process status change
     */
    @Override
    public void onDownloadStateChanged(int newState) {
        boolean paused;
        boolean indeterminate;

        // Each state is mapped to a paused flag and an indeterminate flag, then the shared tail
        // below sets the button label and status text; COMPLETED returns early and skips that
        // tail.
        switch (newState) {
        case IDownloaderClient.STATE_IDLE:
        // STATE_IDLE means the service is listening, so it's
        // safe to start making calls via mRemoteService.
        case IDownloaderClient.STATE_CONNECTING:
        case IDownloaderClient.STATE_FETCHING_URL:
            paused = false;
            indeterminate = true;
            break;
        case IDownloaderClient.STATE_DOWNLOADING:
            paused = false;
            indeterminate = false;
            break;
        case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
        case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
        case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            paused = true;
            indeterminate = false;
            break;
        case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
	    case IDownloaderClient.STATE_PAUSED_ROAMING:
            paused = true;
            indeterminate = false;
            break;
        case IDownloaderClient.STATE_COMPLETED:
        	// On completion the status line shows the complete text and the bar is forced to 100
        	// regardless of the last progress report.
        	this.statePaused = false;
        	this.tv_progress.setText(R.string.download_complete);
        	this.pb_download.setProgress(100);
    		if (!expansionFilesDelivered()) {
    			tv_dlstatus.setText("Download complete but expansion files do not exist. Please try to reinstall the application!");
    		}
    		else {
	        	// The same button now starts the game; its pause/resume listener is replaced, so
	        	// later clicks call launchMainActivity.
	        	this.btn_pauseresume.setText(R.string.start_game);
	        	this.btn_pauseresume.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						launchMainActivity();
					}
	    		});
    		}
    		return;
        case IDownloaderClient.STATE_FAILED_CANCELED:
        case IDownloaderClient.STATE_FAILED:
        case IDownloaderClient.STATE_FAILED_FETCHING_URL:
	    case IDownloaderClient.STATE_FAILED_UNLICENSED:
            paused = true;
            indeterminate = false;
            break;
        default:
            // States not listed above are treated as paused with an indeterminate bar, so the
            // button offers resume.
            paused = true;
            indeterminate = true;
        }

        this.statePaused = paused;
        pb_download.setIndeterminate(indeterminate);

        // A paused state shows the resume label and a running state shows the pause label,
        // matching what the click listener will request.
        int stringResourceID = paused ? R.string.resume_download : R.string.pause_download;
        btn_pauseresume.setText(stringResourceID);
        // The status text resource comes from the library's state-to-string mapping.
        stringResourceID = Helpers.getDownloaderStringResourceIDFromState(newState);
        tv_dlstatus.setText(stringResourceID);
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // The percentage uses integer division before the cast; for example, 31740095 of 63480190
        // bytes gives 3174009500 / 63480190 = 49.
        pb_download.setProgress((int)(progress.mOverallProgress * 100 / progress.mOverallTotal));
        this.tv_progress.setText(Utils.round2(progress.mOverallProgress) + "MB / " + Utils.round2(progress.mOverallTotal) + "MB");
    }
	
    /**
     * Save expansion file paths to defaultSharedPreferences
     */
	private void setExpansionFiles(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (prefs!=null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (MAIN_FILE_VERSION>0) {
				// Stores the full save path generated by the library for the main file; the patch
				// path is stored only when a patch version is set.
				edit.putString("main_file_path", Helpers.generateSaveFileName(this, Helpers.getExpansionAPKFileName(this, true, MAIN_FILE_VERSION)));
				if (PATCH_FILE_VERSION>0) {
					edit.putString("patch_file_path", Helpers.generateSaveFileName(this, Helpers.getExpansionAPKFileName(this, false, PATCH_FILE_VERSION)));
				} else {
					// Removing the key prevents a stale patch path from an earlier configuration
					// from being read.
					edit.remove("patch_file_path");
				}
			} else {
				edit.remove("main_file_path");
			}
			// apply commits asynchronously; the in-memory preferences already hold the new values
			// when StoreActivity starts.
			edit.apply();
		}
	}
}
