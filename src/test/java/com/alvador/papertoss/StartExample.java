/*
 * Starts MainActivity under Robolectric and prints the registered main activity and the app name.
 * It then shows a text prompt, cancels its dialog and prints how many nativeTextInputDismissed
 * calls NativeRecorder recorded.
 */
package com.alvador.papertoss;

import com.alvador.papertoss.stubs.NativeRecorder;
import com.eltanix.bf_core.application.ApplicationContext;
import com.eltanix.bf_ui.TextInput;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app in its host, Robolectric: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
    @Test
    public void start()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Started " + ApplicationContext.getMainActivityInstance() + " of "
                + activity.getString(R.string.app_name));

        // The native library answers: a text prompt's cancel reaches it.
        TextInput.show("", "Your name", "OK", "Cancel", 1);
        // The looper is idled before fetching the dialog and again after cancelling it, so work
        // each step queued on the main thread has run before the next step.
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        ShadowLooper.idleMainLooper();
        System.out.println("Native library answered: " + NativeRecorder.calls("nativeTextInputDismissed").size() + " call(s)");
    }
}
