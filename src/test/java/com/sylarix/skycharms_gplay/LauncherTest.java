/*
 * Exercises each way out of the Launcher activity. The tests cover storage that is not writable,
 * permissions granted or denied, a missing expansion file that sends it into the downloader flow,
 * and the alarm receiver. Shared helpers launch the activity with a deep-link URI and create the
 * expansion file at a chosen length. They also answer permission requests through the framework's
 * result path and check that StoreActivity was started with that URI. The `@Before` method mounts
 * storage for every test; a test changes that state only before it calls launch().
 */
package com.sylarix.skycharms_gplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;

/** Launcher, from its MAIN/LAUNCHER intent; the test plays the host (storage, permissions, service). */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String ACCOUNTS = Manifest.permission.GET_ACCOUNTS;
    /**
     * This is the expected expansion-file length in bytes; 63480190 / 1048576 ≈ 60.54, which is
     * the total the download screen prints.
     */
    private static final long SIZE = 63480190L;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The launch intent carries this URI, and assertStoreStarted requires StoreActivity's intent
     * to carry the same value.
     */
    private final Uri uri = Uri.parse("skycharms://open/level?id=3");

    @Before
    public void mounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * setup() runs the activity through create, start and resume, and idle() then runs work the
     * launcher posted, such as dialogs or service binding, before the caller asserts.
     */
    private Launcher launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setData(uri);
        Launcher launcher = Robolectric.buildActivity(Launcher.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return launcher;
    }

    /**
     * Calling this again truncates or extends the same file, which is how the download test turns
     * a wrong-sized file into a correct one.
     */
    private File obb(long size) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName());
        dir.mkdirs(); // the host's OBB folder
        File file = new File(dir, "main.222010709." + app.getPackageName() + ".obb");
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
        return file;
    }

    /** The host's answer to a request, delivered as the framework does (which also ends the request). */
    private void answer(Launcher launcher, String permission, int result) throws Exception {
        // Asserting first makes each caller answer in the launcher's own request order; a mismatch
        // fails here rather than later.
        assertEquals(permission, shadowOf(launcher).getLastRequestedPermission().requestedPermissions[0]);
        // Only a granted answer is recorded, so a denied permission also stays denied to any later
        // permission check.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(permission);
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { permission })
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { result });
        // The private five-argument dispatchActivityResult is called by reflection; if the running
        // Android version has no such signature, getDeclaredMethod throws NoSuchMethodException.
        Method dispatch = Activity.class.getDeclaredMethod("dispatchActivityResult", String.class, int.class, int.class,
                Intent.class, String.class);
        dispatch.setAccessible(true);
        dispatch.invoke(launcher, "@android:requestPermissions:", 1, Activity.RESULT_OK, data, "permission");
    }

    private void assertStoreStarted(Launcher launcher) {
        // Permission requests leave component-less intents in the started-activity queue, so these
        // are skipped before the StoreActivity intent is checked.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        while (next.getComponent() == null) next = shadowOf(launcher).getNextStartedActivity(); // permission screens
        assertEquals(StoreActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(uri, next.getData());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void unmountedStorageShowsCloseDialog() {
        // A read-only mount counts as unusable, so the test expects a titled dialog, no permission
        // request and the activity kept open until the button is pressed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        Launcher launcher = launch();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.app_name), shadowOf(dialog).getTitle());
        assertNull(shadowOf(launcher).getLastRequestedPermission());
        assertFalse(launcher.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Finishing happens only after the click's posted work runs, so the looper is idled before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void grantedPermissionsGoOnToTheGame() throws Exception {
        File file = obb(SIZE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // This stale entry must be removed by the launch, while main_file_path must be set to the
        // real file's path.
        prefs.edit().putString("patch_file_path", "stale").apply();
        Launcher launcher = launch();
        // The pause/resume button belongs to the download layout, so its absence shows the
        // permissions placeholder is showing and no download started.
        assertNull(launcher.findViewById(R.id.btn_pause_resume)); // the permissions placeholder, no download
        answer(launcher, WRITE, PackageManager.PERMISSION_GRANTED);
        answer(launcher, ACCOUNTS, PackageManager.PERMISSION_GRANTED);
        assertStoreStarted(launcher);
        assertEquals(file.getPath(), prefs.getString("main_file_path", null));
        assertFalse(prefs.contains("patch_file_path"));
    }

    @Test
    public void oneDeniedPermissionFinishes() throws Exception {
        // The first answer is a denial, yet the second request still arrives and is answered; the
        // launcher must finish without starting the download service.
        Launcher launcher = launch();
        answer(launcher, WRITE, PackageManager.PERMISSION_DENIED);
        answer(launcher, ACCOUNTS, PackageManager.PERMISSION_GRANTED);
        assertTrue(launcher.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void missingObbRunsTheDownloadScreen() throws Exception {
        // Granting both permissions up front means no requests are made, so the launch goes
        // straight to the file check.
        shadowOf(app).grantPermissions(WRITE, ACCOUNTS);
        File file = obb(1); // another size counts as missing
        // The service is created by the test and its binder is registered for bindService, so the
        // launcher's bind connects in-process; onStartCommand is run by hand later.
        ServiceController<DLService> service = Robolectric.buildService(DLService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DLService.class),
                service.get().onBind(null));
        Launcher launcher = launch();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DLService.class.getName(), started.getComponent().getClassName());
        TextView status = launcher.findViewById(R.id.tv_dlstatus);
        TextView info = launcher.findViewById(R.id.tv_progress_info);
        ProgressBar bar = launcher.findViewById(R.id.pb_download);
        Button button = launcher.findViewById(R.id.btn_pause_resume);
        // connected: the service reports its idle state
        assertEquals(app.getString(R.string.state_idle), status.getText().toString());
        assertEquals(app.getString(R.string.pause_download), button.getText().toString());
        assertTrue(bar.isIndeterminate());

        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.state_paused_by_request), status.getText().toString());
        assertEquals(app.getString(R.string.resume_download), button.getText().toString());

        // the host runs the started service: its licence check refuses
        service.get().onStartCommand(started, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.state_failed_unlicensed), status.getText().toString());
        assertEquals(app.getString(R.string.resume_download), button.getText().toString());
        assertFalse(bar.isIndeterminate());
        // Resuming triggers a new check, so two "refused" log lines are expected: one from
        // onStartCommand and one from this click.
        button.performClick(); // resume: checked and refused again
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.state_failed_unlicensed), status.getText().toString());
        int checks = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LVLDL")) {
            if (item.msg.contains("YOUR_BASE64_PUBLIC_KEY: refused")) checks++;
        }
        assertEquals(2, checks);

        // The numbers work out as 31740095 of 63480190, which is exactly half, giving 50 percent;
        // 31740095 / 1048576 ≈ 30.27MB and 63480190 / 1048576 ≈ 60.54MB.
        launcher.onDownloadProgress(new DownloadProgressInfo(SIZE, 31740095L));
        assertEquals(50, bar.getProgress());
        assertEquals("30.27MB / 60.54MB", info.getText().toString());
        // The method's NATIVE graphics mode lets the screenshot below contain real pixels once
        // layout has run.
        shadowOf(Looper.getMainLooper()).idle(); // layout pass for the new text
        View screen = launcher.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/download.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // completion is checked on disk: a wrong-sized file keeps the pause/resume button
        launcher.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        assertEquals(app.getString(R.string.resume_download), button.getText().toString());
        obb(SIZE);
        // After the file is rewritten at full length, the same report shows completion and turns
        // the button into a start-game button whose click starts StoreActivity.
        launcher.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        assertEquals(app.getString(R.string.download_complete), info.getText().toString());
        assertEquals(app.getString(R.string.start_game), button.getText().toString());
        button.performClick();
        assertStoreStarted(launcher);
        assertEquals(file.getPath(), PreferenceManager.getDefaultSharedPreferences(app).getString("main_file_path", null));
    }

    @Test
    public void alarmRestartsTheService() {
        // An empty intent is enough, because the receiver must start DLService whatever the intent
        // contains.
        new DLAlarmReceiver().onReceive(app, new Intent());
        assertEquals(DLService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
