/*
 * Robolectric tests drive NotificationManager's static API for local notifications from scheduling
 * through firing, posting, consuming, legacy-data conversion and JSON. Most tests first call
 * startGame, which sets up MainActivity and then creates the manager the way native code does.
 * They schedule with notifyIn or notifyAt and call fireAlarm to run the service on the alarm's
 * saved intent. They then check the shadow alarm and notification managers, and NativeRecorder's
 * log of native callbacks. The manager's state is static and shared, which is why each test reads
 * it only through its getters and consume calls.
 */
package com.eltanix.bf_notification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alvador.papertoss.MainActivity;
import com.alvador.papertoss.R;
import com.alvador.papertoss.stubs.NativeRecorder;
import com.eltanix.bf_core.application.ApplicationContext;
import com.eltanix.bf_core.data.BFSSimpleSecureDataStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest
{
    private Application m_app;
    /**
     * Shadow of the system AlarmManager. The tests expect the code to keep exactly one alarm, set
     * at the earliest scheduled time.
     */
    private ShadowAlarmManager m_alarms;
    /**
     * Shadow of the system notification manager, which records every notification posted and drops
     * cancelled ones.
     */
    private ShadowNotificationManager m_posted;

    @Before
    public void setUp()
    {
        // NativeRecorder is static, so calls left over from an earlier test would skew the call
        // counts asserted below.
        NativeRecorder.clear();
        m_app = ApplicationContext.getMainApplicationInstance();
        m_alarms = shadowOf((AlarmManager)m_app.getSystemService(Context.ALARM_SERVICE));
        m_posted = shadowOf((android.app.NotificationManager)m_app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    // As the native game does through JNI.
    static NotificationManager createNotificationManager() throws Exception
    {
        // The constructor is not public, so reflection opens it. Creating the manager is what
        // loads stored entries, which the legacy-conversion test relies on.
        Constructor<NotificationManager> constructor = NotificationManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    static ActivityController<MainActivity> startGame() throws Exception
    {
        // The activity is set up before the manager. With a running activity, received
        // notifications reach native code at once; the tapping test shows they are held back when
        // no activity has run.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        createNotificationManager();
        return controller;
    }

    // What the alarm's PendingIntent does when it goes off.
    private void fireAlarm()
    {
        // getNextScheduledAlarm also removes the alarm from the shadow's list, so a later call
        // only sees an alarm the service set afresh.
        Intent intent = shadowOf(m_alarms.getNextScheduledAlarm().operation).getSavedIntent();
        // onHandleIntent is called directly because the service's worker thread is not run here;
        // create() attaches the service first.
        Robolectric.buildService(NotificationManager.ServiceImpl.class, intent).create().get().onHandleIntent(intent);
    }

    private static Notification find(Notification[] notifications, String message)
    {
        // Linear search on the message text that returns the first match or null, so messages
        // within one test must differ.
        for (Notification notification : notifications)
            if (notification.getMessage().equals(message))
                return notification;
        return null;
    }

    private android.app.Notification onlyPosted()
    {
        // Fails the test unless exactly one notification is posted, so callers can take element 0
        // without checking.
        assertEquals(1, m_posted.size());
        return m_posted.getAllNotifications().get(0);
    }

    private static CharSequence[] lines(android.app.Notification notification)
    {
        // Lines of the expanded text, which the tests expect newest first.
        return notification.extras.getCharSequenceArray(android.app.Notification.EXTRA_TEXT_LINES);
    }

    @Test
    public void scheduleListsNotificationsAndSetsOneAlarmAtTheEarliest() throws Exception
    {
        startGame();
        long now = System.currentTimeMillis();
        // Both schedulers return null on success. notifyIn takes a delay in milliseconds, while
        // notifyAt takes an absolute wall-clock time.
        assertNull(NotificationManager.notifyIn("daily", "Come back!", new String[] {"reward", "5"}, 60000));
        assertNull(NotificationManager.notifyAt("weekly", "Soon", null, now + 30000));

        Notification daily = find(NotificationManager.getScheduledLocalNotifications(), "Come back!");
        assertEquals("daily", daily.getCategory());
        assertArrayEquals(new String[] {"reward", "5"}, daily.getParameters());
        // Checked with a 1000 ms tolerance because notifyIn reads the clock itself, after now was
        // taken.
        assertEquals(now + 60000, daily.getExpiration(), 1000);
        assertEquals("LOCAL", daily.getType());

        List<ShadowAlarmManager.ScheduledAlarm> alarms = m_alarms.getScheduledAlarms();
        // Two entries still give one alarm, set at the earlier time: now + 30000 from "Soon", not
        // now + 60000.
        assertEquals(1, alarms.size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).type);
        assertEquals(now + 30000, alarms.get(0).triggerAtTime);
        // The alarm's PendingIntent targets ServiceImpl, which is what fireAlarm runs.
        assertEquals(NotificationManager.ServiceImpl.class.getName(),
                shadowOf(alarms.get(0).operation).getSavedIntent().getComponent().getClassName());

        String soon = find(NotificationManager.getScheduledLocalNotifications(), "Soon").getIdentifier();
        // Cancelling by identifier removes "Soon" from the scheduled list, leaving only "daily".
        NotificationManager.cancelScheduledLocalNotification(soon);
        assertEquals(1, NotificationManager.getScheduledLocalNotifications().length);

        // Unknown identifiers change nothing.
        NotificationManager.cancelScheduledLocalNotification(soon);
        NotificationManager.consumeReceivedNotification("no-such-id");
        assertEquals(1, NotificationManager.getScheduledLocalNotifications().length);
    }

    @Test
    public void dueNotificationsArePostedReceivedAndHandedToNativeCode() throws Exception
    {
        startGame();
        long now = System.currentTimeMillis();
        // Two entries are already due (3 s and 1 s ago) and one is a day ahead, so one firing has
        // to handle both due entries.
        NotificationManager.notifyAt("daily", "Older", null, now - 3000);
        NotificationManager.notifyAt("daily", "Newer", null, now - 1000);
        NotificationManager.notifyAt("daily", "Tomorrow", null, now + 86400000);

        fireAlarm();

        android.app.Notification posted = onlyPosted();
        assertEquals("Paper Toss", posted.extras.getString(android.app.Notification.EXTRA_TITLE));
        // The main text is the newest due message. The expanded lines list both due messages,
        // newest first.
        assertEquals("Newer", posted.extras.getString(android.app.Notification.EXTRA_TEXT));
        assertEquals(R.drawable.notification_icon, posted.getSmallIcon().getResId());
        assertArrayEquals(new CharSequence[] {"Newer", "Older"}, lines(posted));
        assertEquals(2, NotificationManager.getReceivedLocalNotifications().length);
        // Only "Tomorrow" stays scheduled, and the service sets the next alarm to its time,
        // 86400000 ms ahead.
        assertEquals(1, NotificationManager.getScheduledLocalNotifications().length);
        assertEquals(2, NativeRecorder.calls("nativeOnNotificationReceived").size());
        assertEquals(now + 86400000, m_alarms.getNextScheduledAlarm().triggerAtTime);

        // After a reboot the alarm is set again.
        new NotificationManager.ReceiverImpl().onReceive(m_app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The alarm was taken from the list at the check above, so its presence here proves the
        // boot receiver set it again. peek leaves it in place.
        assertEquals(now + 86400000, m_alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void aCategoryKeepsOneNotificationWithAtMostFiveNewestFirstLines() throws Exception
    {
        startGame();
        long now = System.currentTimeMillis();
        // The first firing creates the "daily" category's posted notification and fixes its id.
        NotificationManager.notifyAt("daily", "First", null, now - 10000);
        fireAlarm();
        int firedId = NotificationManager.getReceivedLocalNotifications()[0].getFiredNotificationId();

        // Six more "daily" entries, due from now - 9000 to now - 4000 in rising order, so "Message
        // 6" is the newest.
        for (int i = 1; i <= 6; ++i)
            NotificationManager.notifyAt("daily", "Message " + i, null, now - 10000 + i * 1000);
        // A different category gets its own posted notification, which makes two in all.
        NotificationManager.notifyAt("bonus", "Bonus", null, now - 500);
        fireAlarm();

        assertEquals(2, m_posted.size());
        android.app.Notification daily = m_posted.getNotification(firedId);
        // Of the seven "daily" entries received, only the five newest are listed, so "First" and
        // "Message 1" drop off.
        assertArrayEquals(new CharSequence[] {"Message 6", "Message 5", "Message 4", "Message 3", "Message 2"}, lines(daily));
        // number equals the five lines shown, not the seven received.
        assertEquals(5, daily.number);
        // Every received "daily" entry, "First" included, carries the one posted id of its
        // category.
        for (Notification notification : NotificationManager.getReceivedLocalNotifications())
            if (notification.getCategory().equals("daily"))
                assertEquals(firedId, notification.getFiredNotificationId());
    }

    @Test
    public void consumingRemovesReceivedOnesAndResetsTheIdCounterOnlyWhenNoneRemain() throws Exception
    {
        startGame();
        // A negative delay makes the entry due at once.
        NotificationManager.notifyIn("daily", "Fired", null, -1000);
        NotificationManager.notifyIn("daily", "Pending", null, 60000);
        fireAlarm();
        Bundle message = new Bundle();
        message.putString("message", "Remote");
        // A remote message is posted and received as well, so two notifications are up.
        BasePushNotifications.handleRemoteNotification(message);

        Notification local = NotificationManager.getReceivedLocalNotifications()[0];
        Notification remote = NotificationManager.getReceivedRemoteNotifications()[0];
        assertEquals(2, m_posted.size());

        // Consuming the identifier of an entry that is still only scheduled leaves it scheduled.
        NotificationManager.consumeReceivedNotification(NotificationManager.getScheduledLocalNotifications()[0].getIdentifier());
        NotificationManager.consumeAllReceivedLocalNotifications();
        assertEquals(0, NotificationManager.getReceivedLocalNotifications().length);
        assertEquals(1, NotificationManager.getScheduledLocalNotifications().length);
        // Consuming local entries also cancels their posted notification.
        assertNull(m_posted.getNotification(local.getFiredNotificationId()));
        // The id counter is not reset while the remote entry remains, so the next id follows the
        // remote entry's fired id.
        assertEquals(remote.getFiredNotificationId() + 1, NotificationManager.getNextNotificationId());

        NotificationManager.consumeReceivedNotification(remote.getIdentifier());
        assertEquals(0, NotificationManager.getReceivedRemoteNotifications().length);
        assertEquals(0, m_posted.size());
        // With nothing received left, the counter goes back to 10001.
        assertEquals(10001, NotificationManager.getNextNotificationId());

        BasePushNotifications.handleRemoteNotification(message);
        // consumeAllReceivedRemoteNotifications also leaves nothing received, so the counter is
        // reset again.
        NotificationManager.consumeAllReceivedRemoteNotifications();
        assertEquals(0, NotificationManager.getReceivedRemoteNotifications().length);
        assertEquals(10001, NotificationManager.getNextNotificationId());
    }

    @Test
    public void tappingANotificationLaunchesTheGameAfterFlushingPendingOnes() throws Exception
    {
        // Only the manager is created, with no activity set up, so the received notification is
        // not handed to native code yet.
        createNotificationManager();
        NotificationManager.notifyIn("", "Your turn", null, -1000);
        fireAlarm();
        String identifier = NotificationManager.getReceivedLocalNotifications()[0].getIdentifier();
        assertEquals(0, NativeRecorder.calls("nativeOnNotificationReceived").size());

        // The posted notification's contentIntent is the tap target, and its saved intent opens
        // MainActivity.
        Intent tap = shadowOf(onlyPosted().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Launching with the tap intent flushes the held notification to native code and then
        // records a launch from the tapped notification.
        Robolectric.buildActivity(MainActivity.class, tap).setup();

        assertEquals(identifier, ((Notification)NativeRecorder.calls("nativeOnNotificationReceived").get(0)[0]).getIdentifier());
        // The launch record's sole argument is the tapped notification's identifier.
        assertEquals(Arrays.asList(identifier), Arrays.asList(NativeRecorder.calls("nativeOnRecordLaunchFromNotification").get(0)));
    }

    @Test
    public void legacyEntriesAreConvertedWhenNotificationManagerIsCreated() throws Exception
    {
        // A store named after the manager's class holds a "pending" set of identifiers and one
        // LocalNotification per identifier. The manager converts this layout when it is created.
        BFSSimpleSecureDataStore store = new BFSSimpleSecureDataStore(m_app, NotificationManager.class.getName());
        store.writeObject("pending", new HashSet<String>(Arrays.asList("old-1", "old-2")));
        // "old-1" has a future time and fired id -1, so it converts to a scheduled entry. "old-2"
        // has a past time and fired id 10003, so it converts to a received entry.
        store.writeObject("old-1", new LocalNotification("old-1", "Pending", new String[] {"k", "v"}, "daily", System.currentTimeMillis() + 60000, -1));
        store.writeObject("old-2", new LocalNotification("old-2", "Fired", null, "", 1000, 10003));
        // The data is written out before startGame because conversion runs when the manager is
        // created.
        store.flush();
        store.close();

        startGame();

        Notification pending = NotificationManager.getScheduledLocalNotifications()[0];
        assertEquals("old-1", pending.getIdentifier());
        assertArrayEquals(new String[] {"k", "v"}, pending.getParameters());
        assertEquals("old-2", NotificationManager.getReceivedLocalNotifications()[0].getIdentifier());
        // After conversion the legacy "pending" key is gone.
        assertNull(new BFSSimpleSecureDataStore(m_app, NotificationManager.class.getName()).readObject("pending"));
    }

    @Test
    public void notificationJsonRoundTripsAndRejectsMalformedInput()
    {
        Notification withParameters = new Notification(Notification.Type.REMOTE, "id-1", "Hi", "default", new String[] {"a", "b"}, "cat", 42);
        withParameters.setFiredNotificationId(10002);
        Notification copy = Notification.fromJSONString(withParameters.toJSONString());
        // Comparing the two JSON strings checks that every field survived the round trip, the
        // fired id included.
        assertEquals(withParameters.toJSONString(), copy.toJSONString());
        assertArrayEquals(new String[] {"a", "b"}, copy.getParameters());
        assertEquals("default", copy.getSoundResourceFileName());

        Notification without = Notification.fromJSONString(new Notification(Notification.Type.LOCAL, "id-2", "Hi", "", null).toJSONString());
        assertNull(without.getParameters());
        // The fired id is -1 when it was never set.
        assertEquals(-1, without.getFiredNotificationId());

        // fromJSONString returns null rather than throwing, both for malformed JSON and for an
        // unknown type name.
        assertNull(Notification.fromJSONString("{not json"));
        assertNull(Notification.fromJSONString(withParameters.toJSONString().replace("REMOTE", "OTHER")));
    }

    @Test
    public void aNotificationWithoutAMessageIsScheduledAndFiresWithAnEmptyOne() throws Exception
    {
        startGame();
        // A null message is accepted and stored as the empty string.
        assertNull(NotificationManager.notifyIn("daily", null, new String[] {"a", "b"}, -1000));
        assertEquals("", NotificationManager.getScheduledLocalNotifications()[0].getMessage());
        fireAlarm();
        assertEquals(1, NotificationManager.getReceivedLocalNotifications().length);
        assertEquals(1, m_posted.size());
    }
}
