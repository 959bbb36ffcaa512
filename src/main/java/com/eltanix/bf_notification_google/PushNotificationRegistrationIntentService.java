/*
 * Fetches a push token on the intent service's worker thread and reports it through a local
 * broadcast. The sender ID is static state that setGCMNotificationSenderID fills and
 * getInstanceIDToken reads, so the setter must run before the service is started.
 * getInstanceIDToken puts either the token or a platform error into one response. onHandleIntent
 * then broadcasts both of its fields under the names that BasePushNotifications defines.
 */
package com.eltanix.bf_notification_google;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.eltanix.bf_core.application.ApplicationContext;
import com.eltanix.bf_core.error.PlatformError;
import com.eltanix.bf_core.information.Information;
import com.eltanix.bf_notification.BasePushNotifications;
import com.eltanix.bf_notification.NotificationManager;
import com.google.android.gms.iid.InstanceID;

public class PushNotificationRegistrationIntentService extends IntentService
{
	private static String m_GCMNotificationSenderID = null;
	private static final String TAG = "PushNotificationRegistrationIntentService";

	/**
	 * Must be called before the service runs. A null or empty sender ID makes every token request
	 * fail with JavaResult_TokenRefreshFailed.
	 */
	public static synchronized void setGCMNotificationSenderID(String gcmNotificationSenderID)
	{
		m_GCMNotificationSenderID = gcmNotificationSenderID;
	}

	/**
	 * Holds one outcome. On success instanceId is set and error is null. On any failure error is
	 * set and instanceId stays null.
	 */
	private static class GetInstanceIdResponse
	{
		public PlatformError error;
		public String instanceId;
	};

	private static GetInstanceIdResponse getInstanceIDToken()
	{
		GetInstanceIdResponse response = new GetInstanceIdResponse();

		try
		{
			// An unset sender ID is reported as an error without calling InstanceID at all.
			if (null == m_GCMNotificationSenderID || m_GCMNotificationSenderID.isEmpty())
			{
				response.error = NotificationManager.createPlatformError(NotificationManager.JavaResult_TokenRefreshFailed,
					"PushNotificationRegistrationIntentService: getGCMNotificationSenderID() is missing null or empty");
			}
			else
			{
				InstanceID instanceID = InstanceID.getInstance(ApplicationContext.getMainApplicationInstance());
				response.instanceId = instanceID.getToken(m_GCMNotificationSenderID, "GCM", null);
			}
		}
		catch (Exception e)
		{
			String message = ("none" == Information.getNetworkTypeAsString())
				? "No network connection: " + e.toString()
				: e.toString();

			// Any exception from InstanceID becomes a token-refresh error instead of escaping the
			// worker thread.
			response.error = NotificationManager.createPlatformError(NotificationManager.JavaResult_TokenRefreshFailed, message);
		}

		return response;
	}

	public PushNotificationRegistrationIntentService()
	{
		// The name is given to the worker thread that runs onHandleIntent.
		super("PushNotificationRegistrationIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// getToken blocks, which is acceptable here because IntentService calls onHandleIntent off
		// the main thread.
		GetInstanceIdResponse response = getInstanceIDToken();

		// Both extras are always put, so a receiver sees one of them as null: the token on
		// failure, the error on success.
		Intent instanceIdIntent = new Intent(BasePushNotifications.GET_PUSH_TOKEN_RESPONSE)
        .putExtra(BasePushNotifications.PUSH_TOKEN, response.instanceId)
				.putExtra(BasePushNotifications.ERROR, response.error);

		LocalBroadcastManager.getInstance(ApplicationContext.getMainApplicationInstance()).sendBroadcast(instanceIdIntent);
	}
}
