/*
 * Drives InterstitialAd under Robolectric and checks when ads are requested, cached, shown or
 * failed. It reads this from a listener that records callbacks as words and from the loadAd
 * messages logged under PublisherInterstitialAd. Tests control time by idling the main looper,
 * running single tasks, or sleeping the test thread so timeout timers fire. timerThreads counts
 * live threads named Timer-, the names java.util.Timer gives its threads, to check that a fired
 * timer's thread has ended.
 */
package com.eltanix.bf_google_ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alvador.papertoss.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest
{
    private final List<String> m_heard = new ArrayList<String>();

    private final InterstitialAd.InterstitilAdStateListener m_listener = new InterstitialAd.InterstitilAdStateListener()
    {
        @Override public void onAdLoaded(InterstitialAd ad) { m_heard.add("loaded"); }
        @Override public void onAdFailedToLoad(InterstitialAd ad) { m_heard.add("failed"); }
        @Override public void onAdOpened(InterstitialAd ad) { m_heard.add("opened"); }
        @Override public void onAdClosed(InterstitialAd ad) { m_heard.add("closed"); }
    };

    private static List<String> adRequests()
    {
        List<String> requests = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PublisherInterstitialAd"))
            if (item.msg.startsWith("loadAd"))
                requests.add(item.msg);
        return requests;
    }

    private static long timerThreads()
    {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anAdIsCachedWhenTheActivityIsCreatedAndShownOnRequest()
    {
        InterstitialAd ad = InterstitialAd.createInstance("unit-1", false, true, m_listener);
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // Creating the activity is expected to load an ad before any show is requested.
        assertEquals("[loaded]", m_heard.toString());

        ad.show(new String[0], new String[0], 5f);
        ad.show(new String[0], new String[0], 5f); // the ad is already being presented
        idle();
        // The second show fails at once because the first is presenting. The cached ad opens and
        // closes, and a replacement then loads, which makes two requests.
        assertEquals("[loaded, failed, opened, closed, loaded]", m_heard.toString());
        assertEquals(2, adRequests().size());
    }

    @Test
    public void showBeforeTheAdLoadsWaitsAndSendsBothTargetingParams()
    {
        InterstitialAd ad = InterstitialAd.createInstance("unit-1", true, false, m_listener);
        Robolectric.buildActivity(MainActivity.class).setup();
        ad.setTargetingParams(new String[] {"level", "mode"}, new String[] {"stored", "arcade"});

        ad.show(new String[] {"level", "score"}, new String[] {"passed", "42"}, 5f);
        idle();

        assertEquals("[loaded, opened, closed]", m_heard.toString());
        String request = adRequests().get(0);
        // The request is expected to merge the stored parameters with the show's own. For the
        // shared key level the stored value wins, and with this instance's settings the request
        // says childDirected true.
        assertTrue(request, request.contains("level=stored") && request.contains("mode=arcade")
                && request.contains("score=42") && request.contains("childDirected true"));
    }

    @Test
    public void withoutAnAdUnitTheListenerHearsFailureAfterThreeRetries() throws Exception
    {
        InterstitialAd ad = InterstitialAd.createInstance("", false, true, m_listener);
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // With an empty ad unit, the first load and three retries all fail, giving four requests
        // but only one failure callback.
        assertEquals("[failed]", m_heard.toString());
        assertEquals(4, adRequests().size());

        // A retry keeps the waiting show's timeout.
        ad.show(new String[0], new String[0], 0.2f);
        shadowOf(Looper.getMainLooper()).runOneTask(); // the load
        shadowOf(Looper.getMainLooper()).runOneTask(); // its failure, which starts a retry
        Thread.sleep(500);
        // The show's 0.2 s timeout still fires during the 500 ms sleep after the retry starts, so
        // the listener hears a second failure.
        assertEquals("[failed, failed]", m_heard.toString());
    }

    @Test
    public void aShowThatTimesOutOrIsStillWaitingWhenTheActivityStopsFailsWithoutCuttingTheNextShort() throws Exception
    {
        InterstitialAd ad = InterstitialAd.createInstance("unit-1", false, false, m_listener);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Counted before the first show, so the comparison below measures only that show's timer
        // thread.
        long timerThreads = timerThreads();
        ad.show(new String[0], new String[0], 0.05f);
        Thread.sleep(500);
        // A 0.05 s timeout expires within the 500 ms sleep, so the show fails.
        assertEquals("[failed]", m_heard.toString());
        assertEquals(timerThreads, timerThreads()); // the fired timer's thread has ended

        ad.show(new String[] {"k"}, new String[] {"v"}, 0.2f);
        controller.pause().stop();
        // Stopping the activity fails the waiting show immediately, without waiting for its timer
        // to fire.
        assertEquals("[failed, failed]", m_heard.toString());

        // The player comes back; the stopped show's timer must not end this one.
        Robolectric.buildActivity(MainActivity.class).setup();
        ad.show(new String[0], new String[0], 30f);
        Thread.sleep(500);
        idle();
        // The stopped show's 0.2 s timer would have fired during the sleep, yet the new show's 30
        // s wait is untouched; its ad loads, opens and closes.
        assertEquals("[failed, failed, loaded, opened, closed]", m_heard.toString());
    }

    @Test
    public void aShowWithoutATimeoutFailsOnceUnlessAnAdIsCached() throws Exception
    {
        InterstitialAd ad = InterstitialAd.createInstance("unit-1", false, false, m_listener);
        Robolectric.buildActivity(MainActivity.class).setup();
        ad.show(new String[0], new String[0], 0f);
        Thread.sleep(100);
        idle();
        assertEquals("[failed]", m_heard.toString());
        // A zero timeout fails at once and sends no request.
        assertEquals(0, adRequests().size());

        // A show that timed out leaves its ad cached when it loads; a show without a timeout presents it.
        ad.show(new String[0], new String[0], 0.01f);
        Thread.sleep(100);
        idle();
        ad.show(new String[0], new String[0], 0f);
        idle();
        // Only one more failure appears, because the later zero-timeout show finds the cached ad
        // and presents it instead of failing.
        assertEquals("[failed, failed, loaded, opened, closed]", m_heard.toString());
    }
}
