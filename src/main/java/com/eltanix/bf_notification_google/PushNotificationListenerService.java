/*
 * Receives each incoming push message and hands its data bundle, unchanged, to the shared
 * notification handler.
 */
package com.eltanix.bf_notification_google;

import android.os.Bundle;

import com.eltanix.bf_notification.BasePushNotifications;
import com.google.android.gms.gcm.GcmListenerService;

public class PushNotificationListenerService extends GcmListenerService
{
	@Override
	public void onMessageReceived(String from, Bundle remoteData)
	{
		BasePushNotifications.handleRemoteNotification(remoteData);
	}
}
