/*
 * Checks the tracking modules under Robolectric by reading what they write to the log through
 * ShadowLog. Conversion reports carry the application, the Localytics session follows the activity
 * lifecycle, and Kochava ignores calls until its setup has run on the main thread. The helpers
 * collect one tag's log messages and run the main looper's queued tasks.
 */
package com.eltanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.alvador.papertoss.MainActivity;
import com.eltanix.bf_google_conversion_tracking.ConversionTracking;
import com.eltanix.bf_kochava.Kochava;
import com.eltanix.bf_localytics.BFLocalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest
{
    private static List<String> logs(String tag)
    {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            messages.add(item.msg);
        return messages;
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aConversionReachesTheReporterWithTheApplication()
    {
        ConversionTracking.TrackConversion("conv-42");
        // The reporter is expected to receive the PaperTossApplication instance, with label and
        // value unset and repeatable false.
        assertEquals("[report conv-42 label null value null repeatable false from com.alvador.papertoss.PaperTossApplication]",
                logs("DoubleClickConversion").toString());
    }

    @Test
    public void localyticsSessionFollowsTheActivityAndCachedDimensionsApplyOnOpen()
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        BFLocalytics localytics = BFLocalytics.makeInstance("key", true);
        localytics.setCustomDimensions(new String[] {"a", "b"});
        controller.newIntent(new Intent("before"));
        // Nothing is logged before startSession, even though dimensions were set and a new intent
        // arrived.
        assertTrue(logs("Localytics").isEmpty());

        localytics.startSession();
        idle();
        List<String> started = logs("Localytics");
        // After startSession and idling, the log is expected to show integration, logging, the
        // opened session and every custom dimension: the two cached values, then null for the rest
        // up to index 19.
        assertTrue(started.toString(), started.containsAll(List.of("integrate key", "setLoggingEnabled true", "openSession key",
                "setCustomDimension 0 a", "setCustomDimension 1 b", "setCustomDimension 2 null", "setCustomDimension 19 null")));
        assertEquals(24, started.size());

        localytics.sendEvent("level", new String[] {"score"}, new String[] {"42"}, 7);
        localytics.tagScreen("menu");
        localytics.associateUserId("player-1");
        localytics.associateUserInformation(new String[] {"name"}, new String[] {"Bob"});
        localytics.disassociateUserInformation(new String[] {"name"});
        controller.newIntent(new Intent("after"));
        controller.pause();
        controller.resume();

        idle();
        // Slicing at started.size() keeps only the entries written after the session started.
        List<String> later = logs("Localytics").subList(started.size(), logs("Localytics").size());
        // Calls made while the activity is resumed are logged in call order, including the new
        // intent; the pause then logs closeSession.
        assertEquals(List.of("tagEvent level {score=42} 7", "tagScreen menu", "setCustomerId player-1", "setProfileAttribute name Bob",
                "deleteProfileAttribute name", "onNewIntent Intent { act=after }", "closeSession"), later.subList(0, 7));
        // The pause is expected to upload the session's queued events, including closeSession,
        // with the customer id, an empty profile after the deletion, and the cached dimensions.
        assertTrue(later.get(7), later.get(7).startsWith("upload [tagEvent level {score=42} 7, tagScreen menu, closeSession]"
                + " customer player-1 profile {} dimensions [a, b, null"));
        // Resuming opens a new session with the same key.
        assertEquals("openSession key", later.get(8));
    }

    @Test
    public void kochavaDropsEventsUntilTheMainThreadHasSetItUp()
    {
        Robolectric.buildActivity(MainActivity.class).setup();
        Kochava.createSharedInstance("app-id", new String[] {"user"}, new String[] {"42"});
        Kochava kochava = Kochava.getSharedInstance();
        kochava.sendEvent("early", "1");
        // Before the main looper runs, the early event is dropped and the device id is still
        // empty.
        assertEquals("", kochava.getDeviceId());

        idle();
        kochava.sendEvent("level", "3");
        kochava.linkIdentities(new String[] {"email"}, new String[] {"bob@example.com"});
        assertFalse(kochava.getDeviceId().isEmpty());
        List<String> tracked = logs("Kochava");
        // The first Kochava entry is the setup, carrying the identity link and app id given to
        // createSharedInstance; the early event never appears.
        assertTrue(tracked.get(0), tracked.get(0).contains("identity_link={user=42}") && tracked.get(0).contains("kochava_app_id=app-id"));
        assertEquals(List.of("app-id event level 3", "app-id linkIdentity {email=bob@example.com}"), tracked.subList(1, 3));
    }
}
