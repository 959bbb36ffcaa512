/*
 * Robolectric tests cover Twitter. canTweet depends on the Twitter app's package being installed,
 * and tweet opens its ComposerActivity for a result. Outcomes go to nativeTwitterCallback as
 * (error, handle), where a null error means success. answerComposer idles the main looper, takes
 * the started activity and feeds a result back to MainActivity. setUp clears NativeRecorder and
 * FileProvider's root cache first, so each test starts fresh.
 */
package com.eltanix.bf_twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.alvador.papertoss.MainActivity;
import com.alvador.papertoss.stubs.NativeRecorder;
import com.eltanix.bf_core.error.PlatformError;
import com.eltanix.bf_core.information.Information;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest
{
    private MainActivity m_activity;

    @Before
    public void setUp() throws Exception
    {
        // FileProvider keeps its roots per process; each test here has a new files folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>)roots.get(null)).clear();
        NativeRecorder.clear();
        m_activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void installTwitter()
    {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.twitter.android";
        shadowOf(m_activity.getPackageManager()).installPackage(info);
    }

    private static Object[] lastCallback()
    {
        List<Object[]> calls = NativeRecorder.calls("nativeTwitterCallback");
        return calls.get(calls.size() - 1);
    }

    private static int lastErrorCode()
    {
        return ((PlatformError)lastCallback()[0]).getCode();
    }

    // The composer activity that the tweet started, answered with the given result.
    private Intent answerComposer(int resultCode)
    {
        // The composer is started through the main looper, so it must be idled before the started
        // activity can be read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(m_activity).getNextStartedActivityForResult();
        // Returning the result to the activity is what makes the callback fire.
        shadowOf(m_activity).receiveResult(started.intent, resultCode, null);
        return started.intent;
    }

    @Test
    public void aTweetWithAnImageOpensTheComposerAndReportsTheResult() throws Exception
    {
        Twitter twitter = new Twitter();
        installTwitter();
        assertTrue(twitter.canTweet());
        // The image is looked up by the fixed name tweetImage.png in the share folder, and three
        // arbitrary bytes are enough.
        File image = new File(Information.getApplicationFileSharePath(), "tweetImage.png");
        Files.write(image.toPath(), new byte[] {1, 2, 3});

        // The URL is appended after a space, true asks for the image, and 5 is the handle echoed
        // back.
        twitter.tweet("Scored 42", "http://example.com/", true, 5);
        Intent composer = answerComposer(Activity.RESULT_OK);

        assertEquals("com.twitter.android.composer.ComposerActivity", composer.getComponent().getClassName());
        assertEquals("Scored 42 http://example.com/", composer.getStringExtra(Intent.EXTRA_TEXT));
        // A content URI from FileProvider under the "share" root, which the composer can read
        // because of the grant flag checked next.
        assertEquals(Uri.parse("content://com.alvador.papertoss/share/tweetImage.png"), composer.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((composer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertNull(lastCallback()[0]);
        assertEquals(5L, lastCallback()[1]);
        // The shared image is deleted once the result arrives.
        assertFalse(image.exists());
    }

    @Test
    public void refusedAndCancelledTweetsReportTheirCodes()
    {
        Twitter twitter = new Twitter();
        assertFalse(twitter.canTweet());
        twitter.tweet("Hi", 1);
        // With the app not installed, tweet fails at once with code 0.
        assertEquals(0, lastErrorCode());

        installTwitter();
        twitter.tweet("Hi", 2);
        twitter.tweet("Again", 3);
        // A second tweet while the composer is still open fails with code 1 for its own handle, 3.
        assertEquals(1, lastErrorCode());
        assertEquals(3L, lastCallback()[1]);

        Intent composer = answerComposer(Activity.RESULT_CANCELED);
        assertEquals("Hi", composer.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(composer.getParcelableExtra(Intent.EXTRA_STREAM));
        // Cancelling gives code 3 for the first tweet's handle, 2. The two-argument tweet attaches
        // no image.
        assertEquals(3, lastErrorCode());
        assertEquals(2L, lastCallback()[1]);
    }
}
