/*
 * Base for push-notification providers. The constructor registers a PushTokenBroadcastReceiver
 * with the app's LocalBroadcastManager for GET_PUSH_TOKEN_RESPONSE broadcasts, and dispose
 * unregisters that same receiver. Each response carries a token under PUSH_TOKEN and an optional
 * PlatformError under ERROR. The receiver caches the token, forwards it to the lifecycle provider
 * when remote notifications are allowed, and reports it to native code. handleRemoteNotification
 * is static and uses no instance: it turns an incoming message bundle into a REMOTE Notification,
 * posts it through NotificationManager and reports it as received.
 */
package com.eltanix.bf_notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.eltanix.bf_core.application.ApplicationContext;
import com.eltanix.bf_core.debug.BFSDebug;
import com.eltanix.bf_core.error.PlatformError;
import com.eltanix.bf_core.jni.NativeHandle;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public abstract class BasePushNotifications
{
    public static final String GET_PUSH_TOKEN_RESPONSE = "com.eltanix.platform.notification.GET_PUSH_TOKEN_RESPONSE";
    public static final String PUSH_TOKEN = "com.eltanix.platform.notification.PUSH_TOKEN";
    public static final String ERROR = "com.eltanix.platform.notification.ERROR";
    /**
     * Created in the constructor and kept so dispose can unregister the same object;
     * setRemoteNotificationsAllowed writes through to it.
     */
    protected PushTokenBroadcastReceiver m_pushTokenBroadcastReceiver = null;

    public BasePushNotifications (String pushType, String initialPushToken)
    {
        
        IntentFilter pushTokenResponseIntentFilter = new IntentFilter (BasePushNotifications.GET_PUSH_TOKEN_RESPONSE);
        m_pushTokenBroadcastReceiver = new PushTokenBroadcastReceiver (pushType, initialPushToken);
        LocalBroadcastManager.getInstance (ApplicationContext.getMainApplicationInstance ()).registerReceiver (m_pushTokenBroadcastReceiver, pushTokenResponseIntentFilter);
    }
    
    public void dispose ()
    {
        LocalBroadcastManager.getInstance (ApplicationContext.getMainApplicationInstance ()).unregisterReceiver (m_pushTokenBroadcastReceiver);
    }
    
    public abstract void registerForRemoteNotifications (long nativeHandle);
    
    public void setRemoteNotificationsAllowed (boolean allowed)
    {
        m_pushTokenBroadcastReceiver.setRemoteNotificationsAllowed (allowed);
    }
    
    public static void handleRemoteNotification (Bundle remoteMessageData)
    {
        // Message keys are tried in list order and the first one holding a string wins; a null
        // list means the keys could not be read at all.
        ArrayList<String> messageKeys = NotificationManager.getMessageKeys ();
        if (messageKeys != null)
        {
            String message = null;
            for (String messageKey : messageKeys)
            {
                String _message = remoteMessageData.getString (messageKey);
                if (_message != null)
                {
                    message = _message;
                    break;
                }
            }
            
            if (message != null)
            {
                // Stays "" when no sound key holds a string value.
                String soundResourceFileName = "";
                ArrayList<String> soundKeys = NotificationManager.getSoundKeys ();
                for (String soundKey : soundKeys)
                {
                    String _soundResourceFileName = remoteMessageData.getString (soundKey);
                    if (_soundResourceFileName != null)
                    {
                        soundResourceFileName = _soundResourceFileName;
                        break;
                    }
                }
                
                Set<String> keys = remoteMessageData.keySet ();
                Hashtable<String,String> params_dict = new Hashtable<String,String>();
                for (String key : keys)
                {
                    // Only string values are copied; a key whose value is of another type gives
                    // null and is skipped.
                    String value = remoteMessageData.getString (key, null);
                    if (value != null)
                    {
                        params_dict.put(key, value);
                    }
                }
                
                // Flattens the map into alternating keys and values: two string extras give an
                // array of four, k1, v1, k2, v2, in the Hashtable's iteration order.
                int params_size = params_dict.size () * 2; // *2 for keys and values
                String[] params_array = new String[params_size];
                int index = 0;
                for (Map.Entry<String,String> entry : params_dict.entrySet())
                {
                    params_array[index++] = entry.getKey();
                    params_array[index++] = entry.getValue();
                }

                // A fresh random identifier is made per delivery, so the same remote message
                // received twice yields two distinct notifications.
                Notification notification = new Notification (Notification.Type.REMOTE, UUID.randomUUID().toString(),
                		message, soundResourceFileName, params_array);
                
				//Build the messages array.
				ArrayList<String> messages = new ArrayList<String>();
				messages.add (notification.getMessage ());

                // The fired id is recorded on the notification before posting, which makes
                // getShouldBeSentToNative true for it.
                int fireId = NotificationManager.getNextNotificationId ();
                notification.setFiredNotificationId (fireId);
                Intent notificationIntent = NotificationManager.createIntent();
				// When no intent can be created, nothing is posted, onNotificationReceived is not
				// called and no error is logged.
				if (notificationIntent != null)
				{
					// The original bundle, not the filtered parameters, travels on the intent
					// under "notification".
					notificationIntent.putExtra("notification", remoteMessageData);
					
					NotificationManager.notifyNow(ApplicationContext.getMainApplicationInstance(), messages,
							fireId, notification.getIdentifier(), notification.getSoundResourceFileName(), notificationIntent);

					NotificationManager.onNotificationReceived(notification);
				}
            }
            else
            {
                PlatformError error = NotificationManager.createPlatformError (NotificationManager.JavaResult_InternalError, "PushNotifications.handleRemoteNotification: message not found using available messageKeys.");
                BFSDebug.e (error.toString ());
            }
        }
        else
        {
            PlatformError error = NotificationManager.createPlatformError (NotificationManager.JavaResult_InternalError, "PushNotifications.handleRemoteNotification: could not retreive message keys");
            BFSDebug.e (error.toString ());
        }
    }
    
    /**
     * An inner class, so each receiver belongs to one BasePushNotifications instance. m_pushToken
     * starts from the value passed in and is read and written under the receiver's own lock.
     */
    public class PushTokenBroadcastReceiver extends BroadcastReceiver
    {
        private NativeHandle m_handle = new NativeHandle();
        private String m_pushType = null;
        private String m_pushToken = null;
        private boolean m_remoteNotificationsAllowed = false;
        
        public PushTokenBroadcastReceiver(String pushType, String initialPushTokenValue)
        {
            m_pushType = pushType;
            m_pushToken = initialPushTokenValue;
        }
        
        @Override
        public void onReceive (Context context, Intent intent)
        {            
            Bundle extras = intent.getExtras ();
            String token = extras.getString (PUSH_TOKEN);
            PlatformError error = extras.getParcelable (ERROR);
            
            synchronized (this)
            {
                // A null or empty token leaves the cached token unchanged, but the native call
                // below still receives the raw value.
                if (token != null && !token.isEmpty ())
                {
                    m_pushToken = token;
                }
            }
            
            // The lifecycle provider hears of a token only when notifications are allowed and no
            // error came with it.
            if (m_remoteNotificationsAllowed)
            {
                if (error == null)
                {
                    ApplicationContext.getLifecycleProvider().onPushTokenReceived (token, m_pushType);                    
                }
            }
            
            // Native code is called on every broadcast, with or without an error, using the value
            // from m_handle.swap().get() as its handle.
            nativeOnPushTokenReceived (token, m_handle.swap ().get (), error);
        }

        public void setRemoteNotificationsAllowed (boolean allowed)
        {
            m_remoteNotificationsAllowed = allowed;
        }
        
        public synchronized String getPushToken ()
        {
            return m_pushToken;
        }

        /**
         * Returns whatever m_handle.set reports for the given handle.
         */
        public boolean setNativeHandle(long nativeHandle)
        {
            return m_handle.set (nativeHandle);
        }
    }
        
    protected static native void nativeOnPushTokenReceived (String pushToken, long nativeHandle, PlatformError platformError);
}
