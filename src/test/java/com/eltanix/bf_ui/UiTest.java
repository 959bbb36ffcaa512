/*
 * Robolectric tests cover the TextInput dialog and WebViewActivity. TextInput.show returns null
 * once the dialog is scheduled, and it is built on the main looper. Each dismissal is then
 * reported to nativeTextInputDismissed as (a flag, the text, the handle). WebViewActivity reads
 * its page URL, on-load script and optional orientation from intent extras, then adds one WebView
 * to its content view.
 */
package com.eltanix.bf_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.alvador.papertoss.MainActivity;
import com.alvador.papertoss.stubs.NativeRecorder;
import com.eltanix.bf_core.application.ApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UiTest
{
    @Before
    public void setUp()
    {
        NativeRecorder.clear();
    }

    private static AlertDialog showTextInput(long handle)
    {
        assertNull(TextInput.show("Bob", "Your name", "OK", "Cancel", handle));
        // The dialog only exists after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<Object> lastDismissal()
    {
        // Idled first so any dismissal report posted to the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        List<Object[]> calls = NativeRecorder.calls("nativeTextInputDismissed");
        return Arrays.asList(calls.get(calls.size() - 1));
    }

    @Test
    public void textInputReportsTheTextOnOkAndCancelOtherwise()
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = showTextInput(3);
        // The text field is the first child of the dialog's view.
        EditText field = (EditText)((ViewGroup)shadowOf(dialog).getView()).getChildAt(0);
        assertEquals("Bob", field.getText().toString());
        assertEquals("Your name", field.getHint().toString());
        field.setText("Alice with a name that is far too long");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The text is cut to 31 characters ("Alice with a name that is far t"), and the flag is
        // false on OK.
        assertEquals(Arrays.asList(false, "Alice with a name that is far t", 3L), lastDismissal());

        showTextInput(4).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Both the negative button and back give true with null text.
        assertEquals(Arrays.asList(true, null, 4L), lastDismissal());
        showTextInput(5).onBackPressed();
        assertEquals(Arrays.asList(true, null, 5L), lastDismissal());
        assertEquals(3, NativeRecorder.calls("nativeTextInputDismissed").size());

        controller.pause().stop().destroy();
        // Once the activity is destroyed, show returns an error instead of null.
        assertEquals(TextInput.TEXT_INPUT_REPONSE_CODE_MAIN_ACTIVITY_NULL, TextInput.show("", "", "OK", "Cancel", 6).getCode());
    }

    private static WebViewActivity openPage(String url, int orientation, String javascript)
    {
        Intent intent = new Intent(ApplicationContext.getMainApplicationInstance(), WebViewActivity.class)
                .putExtra(WebViewActivity.EXTRA_PAGE_URL, url).putExtra(WebViewActivity.EXTRA_ON_LOAD_JAVASCRIPT, javascript);
        // A negative orientation leaves the extra out.
        if (orientation >= 0)
            intent.putExtra(WebViewActivity.EXTRA_ORIENTATION, orientation);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private static ShadowWebView webView(WebViewActivity activity)
    {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // null when no WebView was added, as happens with a missing URL.
        return content.getChildCount() == 0 ? null : shadowOf((WebView)content.getChildAt(0));
    }

    @Test
    public void aDataPageIsShownAndItsScriptRunsOnceLoaded() throws Exception
    {
        File page = new File(ApplicationContext.getMainApplicationInstance().getFilesDir(), "help.html");
        Files.write(page.toPath(), "<p>Help</p>".getBytes());

        // A "data/" URL reads the file from the files folder and loads its text as data.
        // Orientation 1 gives landscape.
        WebViewActivity activity = openPage("data/help.html", 1, "done();");
        ShadowWebView web = webView(activity);
        assertEquals("<p>Help</p>", web.getLastLoadData().data);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        WebView view = (WebView)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
        // Finishing the page load runs the script wrapped in a function that is called at once.
        web.getWebViewClient().onPageFinished(view, "data:text/html,<p>Help</p>");
        assertEquals("javascript:(function() { done(); })();", web.getLastLoadedUrl());
    }

    @Test
    public void urlsAssetsOrientationsAndAMissingUrl()
    {
        WebViewActivity activity = openPage("http://example.com/", 0, null);
        assertEquals("http://example.com/", webView(activity).getLastLoadedUrl());
        // A plain http URL is loaded as is, and orientation 0 gives portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // A missing asset loads nothing, no orientation gives full sensor, and the file name is
        // logged under tag "BFS".
        activity = openPage("assets/missing.html", -1, null);
        assertNull(webView(activity).getLastLoadData());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.getRequestedOrientation());
        assertEquals("missing.html", ShadowLog.getLogsForTag("BFS").get(0).msg);

        assertNull(webView(openPage(null, 0, null)));
    }
}
