/*
 * Checks a cold start end to end, from the manifest's launcher intent to the game screen. The test
 * sets up the host's side first: mounted storage and an expansion file of the expected length. It
 * then answers the Launcher's two permission requests in order and follows the intent it starts
 * into StoreActivity. It waits for the engine and saves a rendered frame, so each stage depends on
 * the one before it.
 */
package com.sylarix.skycharms_gplay;

import static com.sylarix.EngineLog.awaitEngine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import com.sylarix.skycharms.SplashCoverView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

/**
 * The start: the system launches the app from its MAIN/LAUNCHER intent and plays only the host's
 * part (mounted storage, the two permissions granted when asked, the expansion file put in place).
 * With -Dstart.log=true the whole log is printed; the screen goes to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherStartsTheGameScreen() throws Exception {
        if (Boolean.getBoolean("start.log")) ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // Storage must be mounted before the launch; LauncherTest shows that a read-only state
        // gets a close dialog instead of permission requests.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName());
        obbDir.mkdirs();
        File obb = new File(obbDir, "main.222010709." + app.getPackageName() + ".obb");
        try (RandomAccessFile file = new RandomAccessFile(obb, "rw")) {
            // Only the length is set and no content is written, and the launcher accepts this
            // file; LauncherTest shows that a file of another length counts as missing and starts
            // a download.
            file.setLength(63480190L);
        }

        // The intent comes from the package manager, so it reflects what the manifest declares for
        // MAIN/LAUNCHER rather than an intent built by hand.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = Robolectric.buildActivity(Launcher.class, launch).setup().get();
        // The array order is the order the launcher must ask in, because each pass checks that the
        // last requested permission is the one being answered.
        for (String permission : new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS }) {
            assertEquals(permission, shadowOf(launcher).getLastRequestedPermission().requestedPermissions[0]);
            // The grant is recorded before the result is delivered, so a later checkSelfPermission
            // agrees with the result.
            shadowOf(app).grantPermissions(permission);
            Intent answer = new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { permission })
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { PackageManager.PERMISSION_GRANTED });
            // A result under the framework's requestPermissions key reaches the activity's
            // onRequestPermissionsResult, just as if a real dialog had answered.
            shadowOf(launcher).internalCallDispatchActivityResult("@android:requestPermissions:", 1, Activity.RESULT_OK, answer);
        }
        Intent next = shadowOf(launcher).getNextStartedActivity();
        while (next.getComponent() == null) next = shadowOf(launcher).getNextStartedActivity(); // the permission screens
        assertEquals(StoreActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        // The game is built from the launcher's own intent, so whatever the launcher put in it
        // carries over.
        StoreActivity game = Robolectric.buildActivity(StoreActivity.class, next).setup().get();
        // Running the tasks posted to the main looper lets the splash cover get added before the
        // view tree is inspected.
        shadowOf(game.getMainLooper()).idle();
        // The last child of the frame layout is drawn on top, so the cover must be the topmost
        // view while the game loads.
        View cover = game.GetParentFramelayout().getChildAt(game.GetParentFramelayout().getChildCount() - 1);
        assertTrue(cover instanceof SplashCoverView);
        assertEquals(View.VISIBLE, cover.getVisibility());
        awaitEngine("nativeAudioOn()");

        View screen = game.getWindow().getDecorView();
        // The bitmap is sized from the laid-out decor view, and the class's NATIVE graphics mode
        // is what makes draw() paint real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument is ignored; the relative path resolves
            // against the working directory, whose target folder must already exist.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
