package com.eltanix.bf_notification_google;

import android.content.Intent;

import com.eltanix.bf_core.application.ApplicationContext;
import com.eltanix.bf_notification.BasePushNotifications;
import com.eltanix.bf_notification.NotificationManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Google-backed push notifications. Tokens are requested through
 * PushNotificationRegistrationIntentService.
 */
public class PushNotifications extends BasePushNotifications
{
	public static final String PUSH_TYPE = "google";

	public static boolean areRemoteNotificationsAvailable()
	{
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ApplicationContext.getMainApplicationInstance());
		return (ConnectionResult.SUCCESS == resultCode);
	}

	public PushNotifications()
	{
		super(PUSH_TYPE, null);
	}

	@Override
	public void setRemoteNotificationsAllowed(boolean allowed)
	{
		// The base state is updated before the token is requested.
		super.setRemoteNotificationsAllowed(allowed);

		if (true == allowed)
		{
			// Request the token again whenever notifications are allowed.
			Intent intent = new Intent(ApplicationContext.getMainApplicationInstance(), PushNotificationRegistrationIntentService.class);
			ApplicationContext.getMainApplicationInstance().startService(intent);
		}
	}

	@Override
	public void registerForRemoteNotifications(long handle)
	{
		// The checks run in order: availability first, so a cached token is never reported on a
		// device without Play Services.
		String pushToken = m_pushTokenBroadcastReceiver.getPushToken();

		if (!areRemoteNotificationsAvailable())
		{
			// JavaResult_NotAvailable means Play Services is missing or unusable on this device.
			BasePushNotifications.nativeOnPushTokenReceived(null,
				handle,
				NotificationManager.createPlatformError(NotificationManager.JavaResult_NotAvailable, "Remote notifications not available."));
		}
		else if (pushToken != null)
		{
			// If we already have a token, we are done.
			BasePushNotifications.nativeOnPushTokenReceived(pushToken, handle, null);
		}
		else if (!m_pushTokenBroadcastReceiver.setNativeHandle(handle))
		{
			// A registration is already pending, the client must be notified
			BasePushNotifications.nativeOnPushTokenReceived(null,
				handle,
				NotificationManager.createPlatformError(NotificationManager.JavaResult_RequestInFlight));
		}
		else
		{
			// The broadcast receiver receives the token once the registration service has fetched it.
			Intent intent = new Intent(ApplicationContext.getMainApplicationInstance(), PushNotificationRegistrationIntentService.class);
			ApplicationContext.getMainApplicationInstance().startService(intent);
		}
	}

	public void setGCMNotificationSenderID(String gcmNotificationSenderID)
	{
		PushNotificationRegistrationIntentService.setGCMNotificationSenderID(gcmNotificationSenderID);
	}
}
