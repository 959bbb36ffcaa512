/*
 * Shows a text prompt in a dialog and reports the outcome to native code asynchronously. show only
 * schedules the dialog on the main thread and returns at once. A non-null error means no activity
 * existed and no callback will come. A null return means the result arrives later through
 * nativeTextInputDismissed with the given handle.
 */
package com.eltanix.bf_ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.eltanix.bf_core.application.ApplicationContext;
import com.eltanix.bf_core.error.PlatformError;

public class TextInput
{
	public static final int TEXT_INPUT_REPONSE_CODE_MAIN_ACTIVITY_NULL = 1;

	public static PlatformError show(final String initialText, final String placeholderText, final String positiveButtonText, final String negativeButtonText, final long callbackHandle)
	{
		PlatformError error = null;
		final Activity activity = ApplicationContext.getMainActivityInstance();
		if (activity == null)
		{
			error = new PlatformError("ui", "ApplicationContext main activity is null.", TEXT_INPUT_REPONSE_CODE_MAIN_ACTIVITY_NULL);
		}
		else
		{
			ApplicationContext.runOnMainThread(new Runnable() {
				public void run() {
					final EditText textField = new EditText(activity);
					LinearLayout layout = new LinearLayout(activity);
					layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					layout.setOrientation(LinearLayout.VERTICAL);
					layout.setPadding(10,10,10,10);
					textField.setText(initialText);
					textField.setHint(placeholderText);
					textField.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					// Input is capped at 31 characters, and longer pastes are truncated by the
					// filter.
					textField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(31)});
					textField.setFocusableInTouchMode(true);
					textField.setFocusable(true);
					layout.addView(textField);

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
					alertDialogBuilder.setView(layout);
					// Because the dialog is cancelable, the back key closes it through the cancel
					// listener below rather than through a button.
					alertDialogBuilder.setCancelable(true)
							.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// The positive button is the only path that reports cancelled
									// as false and passes the entered text.
									nativeTextInputDismissed(false, textField.getText().toString(), callbackHandle);
									dialog.dismiss();
								}
							})
							.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									nativeTextInputDismissed(true, null, callbackHandle);
									dialog.dismiss();
								}
							});

					final Dialog dialog = alertDialogBuilder.create();
					// Covers dismissals without a button. It reports the same cancelled result as
					// the negative button, so native code gets an answer either way.
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface cancelledDialog) {
							nativeTextInputDismissed(true, null, callbackHandle);
						}});

					dialog.show();
				}
			});
		}

		// Null here does not mean the user confirmed; it only means the dialog was scheduled.
		return error;
	}

	public static native void nativeTextInputDismissed(boolean cancelled, String text, long callbackHandle);
}
