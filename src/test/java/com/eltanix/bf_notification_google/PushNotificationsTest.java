/*
 * Robolectric tests cover PushNotifications in two paths: remote messages arriving through
 * PushNotificationListenerService, and push-token registration through
 * PushNotificationRegistrationIntentService. Play Services is made present by installing its
 * package name. setUp sets up MainActivity and a PushNotifications with sender ID "1234", which
 * deliver() also puts as the "from" extra. tearDown disposes the instance, which is needed because
 * the last test shows a live instance keeps answering token broadcasts. Results are read from
 * NativeRecorder: nativeOnPushTokenReceived gets token, handle and error, and
 * nativeOnNotificationReceived gets the Notification.
 */
package com.eltanix.bf_notification_google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.alvador.papertoss.MainActivity;
import com.alvador.papertoss.stubs.NativeRecorder;
import com.eltanix.bf_core.application.ApplicationContext;
import com.eltanix.bf_core.application.LifecycleListener;
import com.eltanix.bf_core.error.PlatformError;
import com.eltanix.bf_notification.BasePushNotifications;
import com.eltanix.bf_notification.Notification;
import com.eltanix.bf_notification.NotificationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest
{
    private Application m_app;
    private ShadowNotificationManager m_posted;
    private PushNotifications m_push;

    @Before
    public void setUp()
    {
        NativeRecorder.clear();
        Robolectric.buildActivity(MainActivity.class).setup();
        m_app = ApplicationContext.getMainApplicationInstance();
        m_posted = shadowOf((android.app.NotificationManager)m_app.getSystemService(Context.NOTIFICATION_SERVICE));
        m_push = new PushNotifications();
        // The same ID that deliver() sends as "from".
        m_push.setGCMNotificationSenderID("1234");
    }

    @After
    public void tearDown()
    {
        m_push.dispose();
    }

    private void deliver(String... keysAndValues)
    {
        Intent intent = new Intent().putExtra("from", "1234");
        // Extras come in key/value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2)
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        // startCommand hands the intent to the created service the way the system starts it.
        Robolectric.buildService(PushNotificationListenerService.class, intent).create().startCommand(0, 1);
    }

    private void installPlayServices()
    {
        PackageInfo info = new PackageInfo();
        // Installing this package name makes areRemoteNotificationsAvailable return true.
        info.packageName = "com.google.android.gms";
        shadowOf(m_app.getPackageManager()).installPackage(info);
    }

    // What Android does with the service that registration started.
    private void runRegistrationService()
    {
        // getNextStartedService removes the intent from Robolectric's queue; the assertion fails
        // if registration started no service.
        Intent intent = shadowOf(m_app).getNextStartedService();
        assertEquals(PushNotificationRegistrationIntentService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(PushNotificationRegistrationIntentService.class, intent).create().get().onHandleIntent(intent);
        // Idling the main looper delivers what the service posted back, such as the token
        // broadcast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object[] lastTokenCall()
    {
        List<Object[]> calls = NativeRecorder.calls("nativeOnPushTokenReceived");
        return calls.get(calls.size() - 1);
    }

    private static int lastErrorCode()
    {
        // The third argument of nativeOnPushTokenReceived is the PlatformError.
        return ((PlatformError)lastTokenCall()[2]).getCode();
    }

    @Test
    public void aRemoteMessageIsPostedCachedAndHandedToNativeCode()
    {
        deliver("message", "A new challenger!", "sound", "default", "level", "5");

        android.app.Notification posted = m_posted.getAllNotifications().get(0);
        assertEquals("A new challenger!", posted.extras.getString(android.app.Notification.EXTRA_TEXT));
        // A sound value of "default" gives the default notification ringtone.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), posted.sound);
        Notification received = NotificationManager.getReceivedRemoteNotifications()[0];
        List<String> parameters = Arrays.asList(received.getParameters());
        assertEquals("5", parameters.get(parameters.indexOf("level") + 1));
        // Six entries: the three delivered pairs flattened as key, value, key, value. "from" is
        // not among them.
        assertEquals(6, parameters.size());
        assertEquals(received.getIdentifier(),
                ((Notification)NativeRecorder.calls("nativeOnNotificationReceived").get(0)[0]).getIdentifier());
    }

    @Test
    public void theFirstMessageKeyWinsAndAMessageWithoutOneIsNotPosted()
    {
        // "message" wins although "alert" was put first, so the precedence is fixed by the code,
        // not by the order of the extras.
        deliver("alert", "From alert", "message", "From message");
        android.app.Notification posted = m_posted.getAllNotifications().get(0);
        assertEquals("From message", posted.extras.getString(android.app.Notification.EXTRA_TEXT));
        // With no sound extra, nothing plays and the sound file name is empty.
        assertNull(posted.sound);
        assertEquals("", NotificationManager.getReceivedRemoteNotifications()[0].getSoundResourceFileName());

        // A message without any message key is neither posted nor added to the received list.
        deliver("title", "No message here");
        assertEquals(1, m_posted.size());
        assertEquals(1, NotificationManager.getReceivedRemoteNotifications().length);
    }

    @Test
    public void theTokenComesBackThroughTheRegistrationServiceAndReachesTheListeners()
    {
        final List<String> heard = new ArrayList<String>();
        ApplicationContext.getLifecycleProvider().addLifecycleListener(new LifecycleListener()
        {
            @Override public void onPushTokenReceived(String token, String pushType) { heard.add(token + " " + pushType); }
        });
        installPlayServices();
        assertTrue(PushNotifications.areRemoteNotificationsAvailable());

        m_push.registerForRemoteNotifications(12);
        m_push.registerForRemoteNotifications(13);
        // A second registration made while the first still awaits the service fails at once with
        // code 1.
        assertEquals(1, lastErrorCode());
        runRegistrationService();
        String token = (String)lastTokenCall()[0];
        // The token then reaches the first handle, 12, with a null error.
        assertEquals(Arrays.asList(token, 12L, null), Arrays.asList(lastTokenCall()));
        // Listeners hear nothing while remote notifications are not allowed.
        assertEquals(0, heard.size());

        m_push.registerForRemoteNotifications(14);
        // With a token cached, registration answers at once without the service.
        assertEquals(Arrays.asList(token, 14L, null), Arrays.asList(lastTokenCall()));

        m_push.setRemoteNotificationsAllowed(true);
        // Allowing remote notifications starts registration again, and listeners then get the
        // token with push type "google".
        runRegistrationService();
        assertEquals(Arrays.asList(token + " google"), heard);
    }

    @Test
    public void registrationErrorsAndTokenRules()
    {
        assertEquals(false, PushNotifications.areRemoteNotificationsAvailable());
        m_push.registerForRemoteNotifications(11);
        // Without Play Services, registration fails at once with code 2 and a null token.
        assertEquals(Arrays.asList(null, 11L), Arrays.asList(lastTokenCall()).subList(0, 2));
        assertEquals(2, lastErrorCode());

        installPlayServices();
        // An empty sender ID makes the service fail with code 3.
        m_push.setGCMNotificationSenderID("");
        m_push.registerForRemoteNotifications(21);
        runRegistrationService();
        assertEquals(3, lastErrorCode());

        m_push.setGCMNotificationSenderID("1234");
        // With no active network, the service reports an error whose text contains "No network
        // connection".
        shadowOf((ConnectivityManager)m_app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        m_push.registerForRemoteNotifications(22);
        runRegistrationService();
        assertTrue(lastTokenCall()[2].toString().contains("No network connection"));

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(m_app);
        broadcasts.sendBroadcastSync(new Intent(BasePushNotifications.GET_PUSH_TOKEN_RESPONSE).putExtra(BasePushNotifications.PUSH_TOKEN, "first"));
        // An empty token does not replace the cached one, so the next registration is answered
        // with "first".
        broadcasts.sendBroadcastSync(new Intent(BasePushNotifications.GET_PUSH_TOKEN_RESPONSE).putExtra(BasePushNotifications.PUSH_TOKEN, ""));
        m_push.registerForRemoteNotifications(23);
        assertEquals("first", lastTokenCall()[0]);

        m_push.dispose();
        int calls = NativeRecorder.calls("nativeOnPushTokenReceived").size();
        // After dispose, a token broadcast no longer reaches native code.
        broadcasts.sendBroadcastSync(new Intent(BasePushNotifications.GET_PUSH_TOKEN_RESPONSE).putExtra(BasePushNotifications.PUSH_TOKEN, "late"));
        assertEquals(calls, NativeRecorder.calls("nativeOnPushTokenReceived").size());
    }
}
