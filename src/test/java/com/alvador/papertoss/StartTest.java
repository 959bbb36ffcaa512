/*
 * Checks under Robolectric that launching MainActivity fills ApplicationContext and that every
 * lifecycle step reaches a registered listener in order. The listener records each callback as
 * text. The test drives a launch, a new intent, an activity result, two pause and resume rounds,
 * stop and destroy, then compares the whole record. It ends by checking that
 * NotificationManager.createIntent targets MainActivity through the application's resources.
 */
package com.alvador.papertoss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.eltanix.bf_core.application.ApplicationContext;
import com.eltanix.bf_core.application.BFSApplicationResources.ResourceType;
import com.eltanix.bf_core.application.LifecycleListener;
import com.eltanix.bf_notification.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void launchFillsApplicationContextAndForwardsLifecycle()
    {
        final List<String> heard = new ArrayList<String>();
        LifecycleListener listener = new LifecycleListener()
        {
            @Override public void onActivityCreate() { heard.add("create"); }
            @Override public void onActivityResume(boolean initial) { heard.add("resume " + initial); }
            @Override public void onActivityPause() { heard.add("pause"); }
            @Override public void onActivityStop() { heard.add("stop"); }
            @Override public void onActivityDestroy() { heard.add("destroy"); }
            @Override public void onHandleIntent(Intent intent) { heard.add("intent " + intent.getStringExtra("k")); }
            @Override public void onActivityResult(int request, int result, Intent data) { heard.add("result " + request); }
        };
        // Registered before the activity is built, so the create callback and the launch intent
        // are both heard.
        ApplicationContext.getLifecycleProvider().addLifecycleListener(listener);

        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("k", "launch")).setup();
        MainActivity activity = controller.get();
        assertSame(activity, ApplicationContext.getMainActivityInstance());
        assertSame(Looper.getMainLooper(), ApplicationContext.getMainHandlerInstance().getLooper());
        assertEquals("Paper Toss", activity.getString(ApplicationContext.getApplicationResources()
                .getResourceId(ResourceType.ResourceType_ApplicationName)));

        controller.newIntent(new Intent().putExtra("k", "tap"));
        activity.startActivityForResult(new Intent(Intent.ACTION_SEND), 7);
        // receiveResult delivers the result for request code 7, which MainActivity passes on and
        // the listener records as "result 7".
        shadowOf(activity).receiveResult(new Intent(Intent.ACTION_SEND), Activity.RESULT_OK, null);
        // Only the first resume reports true; the resume after a pause reports false because
        // m_initialLaunch was cleared.
        controller.pause().resume().pause().stop().destroy();
        // Destroy clears the main activity because no other activity replaced this one.
        assertNull(ApplicationContext.getMainActivityInstance());
        // The expected order follows MainActivity.onCreate: create comes before the launch intent,
        // and both come before the first resume.
        assertEquals("[create, intent launch, resume true, intent tap, result 7, pause, resume false, pause, stop, destroy]",
                heard.toString());

        // A service started without the activity still finds the application and its resources.
        assertEquals(MainActivity.class.getName(), NotificationManager.createIntent().getComponent().getClassName());
    }
}
