/*
 * Checks local notifications and Parse pushes end to end under Robolectric. A message is added to
 * the store, scheduleNotifications arms a single RTC alarm, and fireAlarm sends that alarm's
 * PendingIntent and drains the main looper so the receiver runs. The receiver either posts a
 * system notification or hands the message to the engine, depending on whether the game activity
 * is paused. setUp resets the static store and the keep-shown flag before each test, because both
 * outlive a single test. Pushes arrive through a package-scoped broadcast instead of an alarm.
 */
package com.sylarix.lib;

import static com.sylarix.EngineLog.awaitEngine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sylarix.skycharms_gplay.Launcher;
import com.sylarix.skycharms_gplay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private Application app;
    private ActivityController<SylarixActivity> game;
    /**
     * Robolectric shadows of the system services, read to see which alarm is armed and which
     * notifications are posted.
     */
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager shown;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The activity is started before anything is scheduled, because the receiver's choice
        // between the engine and the notification bar follows its lifecycle state.
        game = Robolectric.buildActivity(SylarixActivity.class).setup();
        // Shown notifications are kept on removal unless a test switches this on, and
        // removeAllNotifications empties the store an earlier test may have left.
        SylarixNotifications.setRemoveShownNotifications(false);
        SylarixNotifications.removeAllNotifications();
    }

    @After
    public void tearDown() {
        game.destroy();
    }

    /** Waits until the scheduled alarm is due, then lets it fire. */
    private void fireAlarm() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The trigger time is real wall-clock time, so this busy-waits on the real clock; sending
        // early would deliver a message that is not yet due. With a 1-second delay it sleeps about
        // a second.
        while (System.currentTimeMillis() <= alarm.triggerAtTime) {
            Thread.sleep(20);
        }
        alarm.operation.send();
        // send() only queues the broadcast; idling the main looper is what runs the receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void schedule(String message, long delaySeconds, int playSound) {
        // Adding only stores the message, and scheduleNotifications is what arms or rearms the
        // alarm.
        SylarixNotifications.addNotification(message, delaySeconds, playSound);
        SylarixNotifications.scheduleNotifications();
    }

    @Test
    public void dueNotificationIsShownAndAlarmMovesToTheNext() throws Exception {
        game.pause();
        long start = System.currentTimeMillis();
        // Stored but not scheduled on its own, so the following schedule call arms the alarm for
        // the earlier of both, the 1-second message rather than the 3600-second one.
        SylarixNotifications.addNotification("Daily bonus", 3600, 0);
        schedule("Lives are full", 1, 1);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        // 3600 s is 3600000 ms, so an alarm earlier than start + 3600000 can only be the 1-second
        // message.
        assertTrue(alarm.triggerAtTime < start + 3600000);

        fireAlarm();
        Notification n = shown.getAllNotifications().get(0);
        assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Lives are full", n.extras.getString(Notification.EXTRA_TEXT));
        // playSound 1 sets the default-sound bit in the notification's defaults.
        assertEquals(Notification.DEFAULT_SOUND, n.defaults & Notification.DEFAULT_SOUND);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Launcher.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getStringExtra(NotificationReceiver.INTENT_KEY).contains("Lives are full"));
        // After the first message fires, the alarm is rearmed for the remaining 3600-second
        // message.
        assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime >= start + 3600000);
    }

    @Test
    public void visibleGameGetsTheNotificationInstead() throws Exception {
        schedule("Lives are full", 1, 0);
        fireAlarm();
        // The game is not paused here, so the message goes to the engine as JSON and no system
        // notification is posted.
        awaitEngine("nativeOnNotificationReceived(0, 0, , {\"message\":\"Lives are full\"");
        assertEquals(0, shown.size());
    }

    @Test
    public void removeAllClearsStoreAlarmAndShownWhenSet() throws Exception {
        game.pause();
        schedule("Lives are full", 1, 0);
        fireAlarm();
        schedule("Daily bonus", 3600, 0);
        // This drops the pending message, cancels the alarm and deletes the stored list, but with
        // keep-shown in force the notification already posted stays.
        SylarixNotifications.removeAllNotifications();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(GlobalVars.nameIsDefined("__NOTIFICATIONS__"));
        assertEquals(1, shown.size());

        SylarixNotifications.setRemoveShownNotifications(true);
        // With removal of shown notifications switched on, the posted one is cancelled too.
        SylarixNotifications.removeAllNotifications();
        assertEquals(0, shown.size());
    }

    private void parsePush(String data) {
        // setPackage limits the broadcast to this app's own receiver.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void parsePushIsShownWhileTheGameIsHiddenAndNeedsAMessage() throws Exception {
        game.pause();
        parsePush("{\"message\":\"Gift\",\"sound\":0,\"payload\":\"gift\"}");
        assertEquals("Gift", shown.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0, shown.getAllNotifications().get(0).defaults & Notification.DEFAULT_SOUND);
        parsePush("{\"message\":\"Bonus\",\"sound\":0}"); // its tap carries its own data
        // get(0) is now the Bonus notification, so its tap intent carries Bonus rather than Gift.
        assertTrue(shadowOf(shown.getAllNotifications().get(0).contentIntent).getSavedIntent().getStringExtra(NotificationReceiver.INTENT_KEY).contains("Bonus"));

        parsePush("{\"sound\":1}");
        // Two pushes leave one posted notification, since Bonus replaced Gift, and the push
        // without a message posts nothing.
        assertEquals(1, shown.size());
        boolean logged = false;
        // The missing key shows up as org.json's "No value for message" text, logged under the
        // engine's tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SylarixEngine")) {
            logged |= item.msg.contains("No value for message");
        }
        assertTrue(logged);
    }
}
