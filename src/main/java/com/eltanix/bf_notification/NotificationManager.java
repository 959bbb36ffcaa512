/*
 * Keeps local and remote notifications in a secure data store, each saved as JSON under its own
 * identifier and listed in a set stored under its type. Local notifications are scheduled through
 * one AlarmManager alarm, always set for the earliest entry not yet fired. When the alarm goes
 * off, ServiceImpl shows every due entry as an OS notification, merging entries of one category
 * into a single notification, marks them fired and passes them on. The flush methods hand stored
 * notifications to native code once a main activity exists. OS notification ids come from a
 * counter in SharedPreferences that starts at 10000 and is reset when no received notification
 * remains.
 */
package com.eltanix.bf_notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.eltanix.bf_core.application.ApplicationContext;
import com.eltanix.bf_core.application.BFSApplicationResources;
import com.eltanix.bf_core.application.LifecycleListener;
import com.eltanix.bf_core.data.BFSSimpleSecureDataStore;
import com.eltanix.bf_core.debug.BFSDebug;
import com.eltanix.bf_core.error.PlatformError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

public class NotificationManager extends LifecycleListener
{
    // Store key of the legacy (LocalNotification) identifier set.
    private static final String LEGACY_IDENTIFIERS_KEY = "pending";

    /**
     * Result codes. Each value is also the index of its text in m_platformErrorMessages, so the
     * two lists must stay in the same order.
     */
    public static final int     JavaResult_Success             = 0;
    public static final int     JavaResult_RequestInFlight     = 1;
    public static final int     JavaResult_NotAvailable        = 2;
    public static final int     JavaResult_TokenRefreshFailed  = 3;
    public static final int     JavaResult_InternalError       = 4;
    public static final int     JavaResult_PlatformError       = 5;

    /**
     * String.split drops trailing empty strings, so the final slash adds no entry: the array has
     * six texts, "OK" at index 0 through "Platform Error" at index 5.
     */
    public static final String[] m_platformErrorMessages =
            ("OK/" +
            "Request In Flight/" +
            "Not Available/" +
            "Token Refresh Failed/" +
            "Internal Error/" +
            "Platform Error/").split("/");

    public static PlatformError createPlatformError(int javaErrorCode)
    {
        // javaErrorCode must be in 0..5; any other value throws ArrayIndexOutOfBoundsException on
        // the lookup.
        return new PlatformError("notification", m_platformErrorMessages[javaErrorCode], javaErrorCode);
    }

    public static PlatformError createPlatformError(int javaErrorCode, String message)
    {
        // The detail follows the code's text, e.g. code 5 with "AlarmManager is null." gives
        // "Platform Error: AlarmManager is null.".
        return new PlatformError("notification", m_platformErrorMessages[javaErrorCode] + ": " + message, javaErrorCode);
    }

    private NotificationManager()
    {
        // Registering lets this instance get onHandleIntent calls; dispose must be called to undo
        // it.
        ApplicationContext.getLifecycleProvider().addLifecycleListener(this);

        // Send and consume any previously cached notifications that haven't been processed.
        flushLocalNotificationCache();
        // Both flushes do nothing while there is no main activity, so they only deliver entries
        // when one already exists.
        flushRemoteNotificationCache();

        // Move notifications cached in the old format over to the new format.
        migrateNotificationDataStorage();
    }

    public void dispose()
    {
        // Counterpart of the registration in the constructor.
        ApplicationContext.getLifecycleProvider().removeLifecycleListener(this);
    }

    public static synchronized void onNotificationReceived(Notification notification)
    {
        Application context = ApplicationContext.getMainApplicationInstance();

        // Stored before flushing, so if no main activity exists yet the entry waits in the store
        // with its sent flag unset, and a later flush (constructor, launch record or next receipt)
        // delivers it.
        cacheNotification(context, notification);

        // Send and consume this or any previously cached notifications.
        flushLocalNotificationCache();
        flushRemoteNotificationCache();
    }

    public static synchronized void onRecordLaunchFromNotification(String notificationIdentifier)
    {
        // It is possible that we may have notifications that needed to be processed before we launch our application.
        flushLocalNotificationCache();
        // Flushing first means native code has received any pending notifications before it is
        // told which one launched the app.
        flushRemoteNotificationCache();

        nativeOnRecordLaunchFromNotification(notificationIdentifier);
    }

    private static void migrateNotificationDataStorage()
    {
        Application context = ApplicationContext.getMainApplicationInstance();

        // Consume the local notification data.
        ArrayList<LocalNotification> notifications = getLocalNotifications(context);

        // Remove all locally cached notifications.
        removeLocalNotifications(context);

        // Fake each notification as if it was received by this instance. This will take care of caching in the new format.
        for (LocalNotification notification : notifications)
        {
            onNotificationReceived(Notification.fromLocalNotification(notification));
        }
    }

    static synchronized void flushLocalNotificationCache()
    {
         // Delivery waits until a main activity exists; without one nothing is sent and every
         // entry stays stored for a later flush.
         Activity mainActivityInstance = ApplicationContext.getMainActivityInstance();
        if (mainActivityInstance != null)
        {
            Application context = ApplicationContext.getMainApplicationInstance();
            // These objects are decoded fresh from JSON, so setting the sent flag has no effect on
            // the store until cacheNotification writes them back.
            ArrayList<Notification> notifications = getNotifications(context, Notification.Type.LOCAL);
            for (Notification notification : notifications)
            {
                // Each entry is sent at most once: the flag set and written back below makes later
                // flushes skip it.
                if (notification.getShouldBeSentToNative() && !notification.getSentToNative())
                {
                    nativeOnNotificationReceived(notification);
                    notification.setSentToNative(true);
                    cacheNotification(context, notification);
                }
            }
        }
    }

    static synchronized void flushRemoteNotificationCache()
    {
        // Same logic as the local flush, applied to the REMOTE set.
        Activity mainActivityInstance = ApplicationContext.getMainActivityInstance();
        if (mainActivityInstance != null)
        {
            Application context = ApplicationContext.getMainApplicationInstance();
            ArrayList<Notification> notifications = getNotifications(context, Notification.Type.REMOTE);
            for (Notification notification : notifications)
            {
                // Entries not marked to be sent, or already sent, stay stored unchanged.
                if (notification.getShouldBeSentToNative() && !notification.getSentToNative())
                {
                    nativeOnNotificationReceived(notification);
                    notification.setSentToNative(true);
                    cacheNotification(context, notification);
                }
            }
        }
    }

    public static PlatformError notifyIn(String category, String message, String[] parameters, long delay)
    {
        // delay is in milliseconds from now; with the clock at T and a delay of 60000 the alert
        // time is T + 60000.
        return notifyAt(category, message, parameters, System.currentTimeMillis() + delay);
    }

    public static PlatformError notifyAt(String category, String message, String[] parameters, long alertTime)
    {
        Application context = ApplicationContext.getMainApplicationInstance();
        // A random UUID gives each scheduled notification its own identifier, which is also its
        // storage key.
        Notification notification = new Notification(Notification.Type.LOCAL,
                                                     UUID.randomUUID().toString(),
                                                     message,
                                                     "",
                                                     parameters,
                                                     category,
                                                     alertTime);
        // Storing before setAlarm matters because setAlarm picks the alarm time only from stored
        // entries.
        cacheNotification(context, notification);

        // Based on the contents of the cache, set the next alarm.
        return setAlarm(context);
    }

    public static Notification[] getScheduledLocalNotifications()
    {
        Application context = ApplicationContext.getMainApplicationInstance();
        // Pending means not yet shown: the fired id is still -1.
        ArrayList<Notification> scheduledNotificationsList = getPendingNotifications(context, Notification.Type.LOCAL);
        Notification[] scheduledNotificationsArray = new Notification[scheduledNotificationsList.size()];
        scheduledNotificationsList.toArray(scheduledNotificationsArray);

        return scheduledNotificationsArray;
    }

    public static Notification[] getReceivedLocalNotifications()
    {
        Application context = ApplicationContext.getMainApplicationInstance();
        // Received means shown as an OS notification: the fired id is not -1.
        ArrayList<Notification> receivedNotificationsList = getReceivedNotifications(context, Notification.Type.LOCAL);
        Notification[] receivedNotificationsArray = new Notification[receivedNotificationsList.size()];
        receivedNotificationsList.toArray(receivedNotificationsArray);

        return receivedNotificationsArray;
    }

    public static Notification[] getReceivedRemoteNotifications()
    {
        Application context = ApplicationContext.getMainApplicationInstance();
        // Only remote entries with a fired id set are returned.
        ArrayList<Notification> receivedNotificationsList = getReceivedNotifications(context, Notification.Type.REMOTE);
        Notification[] receivedNotificationsArray = new Notification[receivedNotificationsList.size()];
        receivedNotificationsList.toArray(receivedNotificationsArray);

        return receivedNotificationsArray;
    }

    public static synchronized void cancelScheduledLocalNotification(String notificationIdentifier)
    {
        Application context = ApplicationContext.getMainApplicationInstance();
        // The lookup is by identifier only, so this removes the entry whatever its type or fired
        // state.
        Notification notification = getNotification(context, notificationIdentifier);
        if (notification != null)
        {
            // The alarm is left as is; if it was armed for this entry, ServiceImpl later finds
            // nothing due and re-arms for the next pending one.
            removeNotification(context, notification);
        }

        // If all received and cached notifications have been consumed, we can clear the id store.
        clearNotificationId();
    }

    public static void consumeReceivedNotification(String notificationIdentifier)
    {
        Application context = ApplicationContext.getMainApplicationInstance();
        Notification notification = getNotification(context, notificationIdentifier);
        // Only a shown entry is consumed; an identifier that is still pending, or unknown, leaves
        // the store as it was.
        if (notification != null && notification.getFiredNotificationId() != -1)
        {
            removeNotification(context, notification);
        }

        // If all received and cached notifications have been consumed, we can clear the id store.
        clearNotificationId();
    }

    public static void consumeAllReceivedLocalNotifications()
    {
        Application context = ApplicationContext.getMainApplicationInstance();
        ArrayList<Notification> notifications = getNotifications(context, Notification.Type.LOCAL);
        for (Notification notification : notifications)
        {
            // Pending local entries stay scheduled; only shown ones are removed, which also
            // cancels their OS notifications.
            if (notification.getFiredNotificationId() != -1)
            {
                removeNotification(context, notification);
            }
        }

        // If all received and cached local notifications have been consumed, we can clear the id store.
        clearNotificationId();
    }

    public static void consumeAllReceivedRemoteNotifications()
    {
        Application context = ApplicationContext.getMainApplicationInstance();
        ArrayList<Notification> notifications = getNotifications(context, Notification.Type.REMOTE);
        for (Notification notification : notifications)
        {
            // Every remote entry is removed, whatever its fired state.
            removeNotification(context, notification);
        }

        // If all received and cached notifications have been consumed, we can clear the id store.
        clearNotificationId();
    }

    /**
     * Returns null when an alarm was set; otherwise it returns an error and any alarm already set
     * stays in place.
     */
    private static PlatformError setAlarm(Context context)
    {
        PlatformError platformError = null;

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null)
        {
            // The same intent and request code 0 are used every time, so the PendingIntent matches
            // the earlier one, and AlarmManager.set replaces the previous alarm instead of adding
            // another: at most one such alarm is armed.
            Intent intent = new Intent(context, ServiceImpl.class);
            Notification notification = getNextPendingNotification(context, Notification.Type.LOCAL);
            if (notification != null)
            {
                PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
                // RTC_WAKEUP uses wall-clock milliseconds and wakes the device; an expiration
                // already in the past makes the alarm fire right away.
                alarmManager.set(AlarmManager.RTC_WAKEUP,
                                 notification.getExpiration(),
                                 pendingIntent);
            }
            else
            {
                // An empty schedule also counts as an error here; ReceiverImpl and ServiceImpl
                // ignore the returned value.
                platformError = createPlatformError(JavaResult_PlatformError, "No Pending Local Notifications.");
            }
        }
        else
        {
            platformError = createPlatformError(JavaResult_PlatformError, "AlarmManager is null.");
        }

        return platformError;
    }

    private synchronized static void cacheNotification(Context context, Notification notification)
    {
        // Every helper opens its own store and closes it before returning; writes are only made
        // lasting by flush.
        BFSSimpleSecureDataStore data = getData(context);

        // First check to see if the cache or notification identifier is present.
        HashSet<String> identifiers = (HashSet<String>)data.readObject(notification.getType());
        if (identifiers == null)
        {
            identifiers = new HashSet<String>();
        }

        // Add the notificaiton to the cache if needed.
        if (!identifiers.contains(notification.getIdentifier()))
        {
            // The set ignores duplicates, so saving an already stored notification again only
            // rewrites its JSON.
            identifiers.add(notification.getIdentifier());
        }

        // Make sure this (possible new) cache is written out.
        data.writeObject(notification.getType(), identifiers);

        // Make sure to write the notification.
        data.writeObject(notification.getIdentifier(), notification.toJSONString());
        data.flush();
        data.close();
    }

    private synchronized static void removeNotification(Context context, Notification notification)
    {
        // Since this notification is being removed, we need to remove any OS notifications.
        if (notification.getFiredNotificationId() != -1)
        {
            // Entries of one category share a fired id, so removing any one of them cancels the
            // shared OS notification.
            cancel(notification.getFiredNotificationId());
        }

        BFSSimpleSecureDataStore data = getData(context);

        // First check to see if the cache  and identifier is present.
        HashSet<String> identifiers = (HashSet<String>)data.readObject(notification.getType());
        // An identifier not in its type's set leaves the store untouched, and nothing is flushed.
        if (identifiers != null && identifiers.contains(notification.getIdentifier()))
        {
            identifiers.remove(notification.getIdentifier());
            data.writeObject(notification.getType(), identifiers);
            // Writing null clears the stored JSON, so later lookups by this identifier return
            // null.
            data.writeObject(notification.getIdentifier(), null);
            data.flush();
        }
        data.close();
    }

    private synchronized static Notification getNextPendingNotification(Context context, Notification.Type type)
    {
        Notification nextNotification = null;
        BFSSimpleSecureDataStore data = getData(context);

        HashSet<String> identifiers = (HashSet<String>)data.readObject(type.toString());
        if (identifiers != null)
        {
            Iterator<String> iter = identifiers.iterator();
            while (iter.hasNext())
            {
                String identifier = iter.next();
                Notification notification = Notification.fromJSONString((String)data.readObject(identifier));
                // Keeps the unfired entry with the smallest expiration, e.g. pending at 500 and
                // 200 plus a fired one at 100 gives 200. On a tie the first one in HashSet
                // iteration order wins.
                if (notification != null &&
                    notification.getFiredNotificationId() == -1 &&
                    (nextNotification == null ||
                     notification.getExpiration() < nextNotification.getExpiration()))
                {
                    nextNotification = notification;
                }
            }
        }
        data.close();

        return nextNotification;
    }

    private synchronized static Notification getNotification(Context context,
                                                             String notificationIdentifier)
    {
        BFSSimpleSecureDataStore data = getData(context);
        // The lookup does not check the type set, so any stored identifier is found whatever its
        // type.
        String jsonString = (String)data.readObject(notificationIdentifier);
        // An identifier with no stored entry gives null.
        Notification notification = jsonString == null ? null : Notification.fromJSONString(jsonString);
        data.close();

        return notification;
    }

    private synchronized static ArrayList<Notification> getNotifications(Context context,
                                                                         Notification.Type type)
    {
        ArrayList<Notification> notificationList = new ArrayList<Notification>();
        BFSSimpleSecureDataStore data = getData(context);

        HashSet<String> identifiers = (HashSet<String>)data.readObject(type.toString());
        if (identifiers != null)
        {
            Iterator<String> iter = identifiers.iterator();
            while (iter.hasNext())
            {
                String identifier = iter.next();
                Notification notification = Notification.fromJSONString((String)data.readObject(identifier));
                // Entries whose JSON yields no notification are skipped, not returned as null.
                if (notification != null)
                {
                    notificationList.add(notification);
                }
            }
        }
        data.close();

        return notificationList;
    }

    private synchronized static ArrayList<Notification> getReceivedNotifications(Context context,
                                                                                 Notification.Type type)
    {
        ArrayList<Notification> receivedNotificationList = new ArrayList<Notification>();
        BFSSimpleSecureDataStore data = getData(context);

        HashSet<String> identifiers = (HashSet<String>)data.readObject(type.toString());
        if (identifiers != null)
        {
            Iterator<String> iter = identifiers.iterator();
            while (iter.hasNext())
            {
                String identifier = iter.next();
                Notification notification = Notification.fromJSONString((String)data.readObject(identifier));
                // Same scan as getNotifications, keeping only entries with a fired id.
                if (notification != null && notification.getFiredNotificationId() != -1)
                {
                    receivedNotificationList.add(notification);
                }
            }
        }
        data.close();

        return receivedNotificationList;
    }

    private synchronized static ArrayList<Notification> getPendingNotifications(Context context,
                                                                                Notification.Type type)
    {
        ArrayList<Notification> pendingNotificationList = new ArrayList<Notification>();
        BFSSimpleSecureDataStore data = getData(context);

        HashSet<String> identifiers = (HashSet<String>)data.readObject(type.toString());
        if (identifiers != null)
        {
            Iterator<String> iter = identifiers.iterator();
            while (iter.hasNext())
            {
                String identifier = iter.next();
                Notification notification = Notification.fromJSONString((String)data.readObject(identifier));
                // Same scan, keeping only entries whose fired id is still -1.
                if (notification != null && notification.getFiredNotificationId() == -1)
                {
                    pendingNotificationList.add(notification);
                }
            }
        }
        data.close();

        return pendingNotificationList;
    }

    private static BFSSimpleSecureDataStore getData(Context context)
    {
        // Each call builds a new store object on the same name, so changes made through one are
        // seen by the next only after flush.
        return new BFSSimpleSecureDataStore(context, NotificationManager.class.getName());
    }

    private synchronized static ArrayList<LocalNotification> getLocalNotifications(Context context)
    {
        ArrayList<LocalNotification> pendingNotificationList = new ArrayList<LocalNotification>();
        BFSSimpleSecureDataStore data = getData(context);

        // Legacy entries are stored as objects, not JSON, under identifiers listed in the set at
        // LEGACY_IDENTIFIERS_KEY.
        HashSet<String> identifiers = (HashSet<String>)data.readObject(LEGACY_IDENTIFIERS_KEY);
        if (identifiers != null)
        {
            Iterator<String> iter = identifiers.iterator();
            while (iter.hasNext())
            {
                String identifier = iter.next();
                LocalNotification notification = (LocalNotification)data.readObject(identifier);
                if (notification != null)
                {
                    pendingNotificationList.add(notification);
                }
            }
        }
        data.close();

        return pendingNotificationList;
    }

    private synchronized static void removeLocalNotifications(Context context)
    {
        // Each entry is removed on its own first; the set key is then cleared so no empty legacy
        // set is left behind.
        ArrayList<LocalNotification> notifications = getLocalNotifications(context);
        for (LocalNotification notification : notifications)
        {
            removeLocalNotification(context, notification);
        }

        BFSSimpleSecureDataStore data = getData(context);
        data.writeObject(LEGACY_IDENTIFIERS_KEY, null);
        data.flush();
        data.close();
    }

    private synchronized static void removeLocalNotification(Context context, LocalNotification notification)
    {
        BFSSimpleSecureDataStore data = getData(context);

        // First check to see if the cache  and identifier is present.
        HashSet<String> identifiers = (HashSet<String>)data.readObject(LEGACY_IDENTIFIERS_KEY);
        // An identifier missing from the legacy set leaves the store untouched.
        if (identifiers != null && identifiers.contains(notification.getIdentifier()))
        {
            identifiers.remove(notification.getIdentifier());
            data.writeObject(LEGACY_IDENTIFIERS_KEY, identifiers);
            data.writeObject(notification.getIdentifier(), null);
            data.flush();
        }
        data.close();
    }

    /**
     * Implemented in native code; called only from the flush methods, once per notification.
     */
    static native void nativeOnNotificationReceived(Notification notification);

    /**
     * Called only after both flushes, from onRecordLaunchFromNotification.
     */
    static native void nativeOnRecordLaunchFromNotification(String notificationIdentifier);

    /**
     * Returns null when application resources are not set up yet, after logging an error;
     * otherwise an intent that targets the main activity class.
     */
    public static Intent createIntent()
    {
        Intent intent = null;
        Application application = ApplicationContext.getMainApplicationInstance();
        BFSApplicationResources applicationResources = ApplicationContext.getApplicationResources();

        if (applicationResources == null)
        {
            // The ApplicationContext, or at least the applicationResources are not set up explicitly yet.
            PlatformError platformError = createPlatformError(JavaResult_PlatformError,
                    "NotificationManager.notifyNow: " +
                            "ApplicationContext application resouces not valid. Aborting notification request.");
            BFSDebug.e(platformError.toString());
        }
        else
        {
            intent = new Intent(application,
                                applicationResources.getClass(BFSApplicationResources.ClassType.ClassType_MainActivity));
        }

        return intent;
    }

    /**
     * Increments and saves the counter before returning: starting fresh, the first call returns
     * 10001 and the next 10002. The class lock keeps two callers from getting the same id.
     */
    public static synchronized int getNextNotificationId()
    {
        SharedPreferences sp = ApplicationContext.getMainApplicationInstance().getSharedPreferences(NOTIFICATION_ID_STORE, Context.MODE_PRIVATE);
        // 10000 is the start value when nothing is stored, and the same value clearNotificationId
        // resets to.
        int notificationId = sp.getInt(NOTIFICATION_ID, 10000);
        ++notificationId;
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(NOTIFICATION_ID, notificationId);
        // commit writes synchronously, so the new value is saved before the id is used.
        editor.commit();

        return notificationId;
    }

    /**
     * Pending local entries do not block the reset because they have no OS id yet; any received
     * local or any stored remote entry keeps the counter running.
     */
    public static synchronized void clearNotificationId()
    {
        Application context = ApplicationContext.getMainApplicationInstance();

        ArrayList<Notification> receivedLocalNotifications = getReceivedNotifications(context, Notification.Type.LOCAL);
        ArrayList<Notification> cachedRemoteNotifications = getNotifications(context, Notification.Type.REMOTE);
        if (cachedRemoteNotifications.size() == 0 && receivedLocalNotifications.size() == 0)
        {
            SharedPreferences sp = context.getSharedPreferences(NOTIFICATION_ID_STORE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(NOTIFICATION_ID, 10000);
            editor.commit();
        }
    }

    public static void notifyNow(Context context,
                                 List<String> messageList,
                                 int notificationId,
                                 String notificationIdentifier,
                                 String soundResourceFileName)
    {
        Intent intent = createIntent();
        if (intent != null)
        {
            // When createIntent returns null nothing is shown; the error has already been logged
            // there.
            notifyNow(context, messageList, notificationId, notificationIdentifier, soundResourceFileName, intent);
        }
    }

    /**
     * messageList must have at least one entry: get(0) on an empty list throws, and the catch
     * below only logs it. A notify with an id already in use replaces that OS notification.
     */
    public static void notifyNow(Context context,
                                 List<String> messageList,
                                 int notificationId,
                                 String notificationIdentifier,
                                 String soundResourceFileName,
                                 Intent intent)
    {
        try
        {
            android.app.NotificationManager notificationManager = (android.app.NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null)
            {
                Application application = ApplicationContext.getMainApplicationInstance();
                BFSApplicationResources applicationResources = ApplicationContext.getApplicationResources();

                if (applicationResources == null)
                {
                    // The ApplicationContext, or at least the applicationResources are not set up explicitly yet.
                    PlatformError platformError = createPlatformError(JavaResult_InternalError,
                                            "NotificationManager.notifyNow: " +
                                            "ApplicationContext application resouces not valid. Aborting notification request.");
                    BFSDebug.e(platformError.toString());
                }
                else
                {
                    String applicationName = application.getString(applicationResources.getResourceId(BFSApplicationResources.ResourceType.ResourceType_ApplicationName));

                    String mainActivityName = applicationResources.getClass(BFSApplicationResources.ClassType.ClassType_MainActivity).getName();

                    int iconResourceIdSmall = applicationResources.getResourceId(BFSApplicationResources.ResourceType.ResourceType_NotificationIconSmall);
                    int iconResourceIdLarge = applicationResources.getResourceId(BFSApplicationResources.ResourceType.ResourceType_NotificationIconLarge);

                    // SINGLE_TOP with CLEAR_TOP brings an existing main activity to the front
                    // instead of stacking a new one; the identifier extra is what onHandleIntent
                    // reads back.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra(NOTIFICATION_IDENTIFIER_KEY, notificationIdentifier);
                    intent.setAction(Intent.ACTION_VIEW);
                    // Using notificationId as the request code gives each OS notification its own
                    // PendingIntent, and FLAG_UPDATE_CURRENT puts the latest identifier extra into
                    // it when the id is reused.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    Uri soundUri = null;
                    if (soundResourceFileName != null && !soundResourceFileName.isEmpty())
                    {
                        if (soundResourceFileName.equals("default"))
                        {
                            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        }
                        else
                        {
                            String soundPackageName = context.getApplicationContext().getPackageName();
                            soundUri = Uri.parse("android.resource://" + soundPackageName + "/raw/" + soundResourceFileName);
                        }
                    }

                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                            .setSmallIcon (iconResourceIdSmall)
                            .setContentTitle (applicationName)
                            .setContentText (messageList.get(0))
                            .setWhen(System.currentTimeMillis ())
                            .setAutoCancel (true) // automatically remove the notification from the notification bar when it is clicked.
                            .setContentIntent (pendingIntent);

                    if (soundUri != null)
                    {
                        notificationBuilder.setSound(soundUri);
                    }

                    // A non-positive resource id skips the large icon.
                    if (iconResourceIdLarge > 0)
                    {
                        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), iconResourceIdLarge);
                        notificationBuilder.setLargeIcon(largeIcon);
                    }

                    // Several messages use inbox style with at most the first five as lines, and
                    // the count is the number of lines shown: 7 messages give 5 lines and a count
                    // of 5. One message uses big-text style.
                    if (messageList.size() > 1)
                    {
                        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle ();
                        int messageCnt = 0;
                        for (int i = 0; i < messageList.size() && i < 5; ++i)
                        {
                            ++messageCnt;
                            inboxStyle.addLine(messageList.get(i));
                        }

                        notificationBuilder.setStyle(inboxStyle);
                        notificationBuilder.setNumber(messageCnt);
                    }
                    else
                    {
                        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle ();
                        bigTextStyle.bigText(messageList.get(0));
                        notificationBuilder.setStyle (bigTextStyle);
                    }

                    android.app.Notification notification = notificationBuilder.build();
                    notificationManager.notify(notificationId, notification);
                }
            }
        }
        catch (Exception e)
        {
            // Any failure while building or posting is logged and not rethrown, so callers cannot
            // tell it happened.
            PlatformError platformError = createPlatformError(JavaResult_PlatformError, "NotificationManager.notifyNow: " + e.toString());
            BFSDebug.e(platformError.toString());
        }
    }

    public static void cancel(int notificationId)
    {
        android.app.NotificationManager notificationManager =
                (android.app.NotificationManager)ApplicationContext.getMainApplicationInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // Nothing is cancelled when the service is missing.
        if ( notificationManager != null )
            notificationManager.cancel(notificationId);
    }

    @Override
    public void onHandleIntent(Intent intent)
    {
        // Only intents carrying the identifier extra, as set by notifyNow, count as launches from
        // a notification.
        Bundle bundle = intent.getExtras();
        if(bundle != null)
        {
            if ( bundle.containsKey(NOTIFICATION_IDENTIFIER_KEY) )
            {
                String notificationIdentifier = bundle.getString(NOTIFICATION_IDENTIFIER_KEY);
                onRecordLaunchFromNotification(notificationIdentifier);
            }
        }
    }

    // Reads a JSON array of strings from the application's manifest meta-data.
    private static ArrayList<String> getKeys(String key)
    {
        // Returns null when the entry is missing or empty, the JSON is invalid, or the package is
        // not found; a valid "[]" gives an empty list, and '["a","b"]' gives [a, b].
        ArrayList<String> keys = null;
        try
        {
            Application application = ApplicationContext.getMainApplicationInstance();
            PackageManager pm = application.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;

            String metaDataKeysStr = bundle != null ? bundle.getString(key) : null;
            if (metaDataKeysStr != null && !metaDataKeysStr.isEmpty())
            {
                try
                {
                    JSONArray json = new JSONArray(metaDataKeysStr);
                    keys = new ArrayList<String>();
                    for (int i = 0; i < json.length(); ++i)
                    {
                        keys.add(json.getString(i));
                    }
                }
                catch(JSONException e)
                {
                    PlatformError platformError = createPlatformError(JavaResult_InternalError,
                            "NotificationManager.getKeys: " + e.toString());
                    BFSDebug.e(platformError.toString());
                    // A parse error partway through drops the strings read so far.
                    keys = null;
                }
            }
            else
            {
                PlatformError platformError = createPlatformError(JavaResult_InternalError,
                        "NotificationManager.getKeys: " + key  + " is missing from the manifest or empty.");
                BFSDebug.e(platformError.toString());
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            PlatformError platformError = createPlatformError(JavaResult_PlatformError,
                    "NotificationManager.getKeys: " + e.toString());
            BFSDebug.e(platformError.toString());
        }
        return keys;
    }

    public static ArrayList<String> getSoundKeys()
    {
        // Manifest meta-data name read by getKeys.
        return getKeys("com.eltanix.bf_notification.NotificationManager.SOUND_KEYS");
    }

    public static ArrayList<String> getMessageKeys()
    {
        // Manifest meta-data name read by getKeys.
        return getKeys("com.eltanix.bf_notification.NotificationManager.MESSAGE_KEYS");
    }

    /**
     * SharedPreferences file and key that hold the notification id counter.
     */
    private static final String NOTIFICATION_ID_STORE = "com.eltanix.bf_notification.NOTIFICATION_ID_STORE";
    private static final String NOTIFICATION_ID = "NOTIFICATION_ID";
    /**
     * Extra key shared by notifyNow, which writes it, and onHandleIntent, which reads it.
     */
    public static final String NOTIFICATION_IDENTIFIER_KEY = "notification_identifier";

    /**
     * Target of the alarm set by setAlarm. IntentService runs onHandleIntent on its worker thread,
     * one intent at a time.
     */
    public static class ServiceImpl extends IntentService
    {
        public ServiceImpl()
        {
            // The name given here is the name of the worker thread.
            super("NotificationManager$ServiceImpl");
        }

        @Override
        protected void onHandleIntent(Intent intent)
        {
            // One pass at a time with the store's other users, so a cancel or consume waits
            // for it and is not undone by the entries this pass writes back.
            synchronized (NotificationManager.class)
            {
                // Get all scheduled notifications.
                List<Notification> scheduledNotifications = NotificationManager.getNotifications(this, Notification.Type.LOCAL);

                // Go through the list and find all notifications where the expiration date has passed.
                long currentTime = System.currentTimeMillis();
                // One pass shows every due, unfired local entry, then re-arms the alarm for the
                // next pending one.
                for (Notification focusNotification : scheduledNotifications)
                {
                    // Entries of a category already shown earlier in this pass have a fired id by
                    // now and are skipped as focus.
                    if (focusNotification.getExpiration() <= currentTime &&
                        focusNotification.getFiredNotificationId() == -1)
                    {
                        // Get a list of a time and the messages that will need to be issued at this point.
                        List<NotificationTimeMessagePair> timeMessagePairList = new ArrayList<NotificationTimeMessagePair>();
                        NotificationTimeMessagePair timeMessagePair = new NotificationTimeMessagePair();
                        timeMessagePair.m_message = focusNotification.getMessage();
                        timeMessagePair.m_expiration = focusNotification.getExpiration();
                        timeMessagePairList.add(timeMessagePair);

                        // If the focus notification is part of a category, we also need to get all messages associated with
                        //  the category.
                        int firedNotificationId = -1;
                        List<Notification> sameCategoryNotificationList = new ArrayList<Notification>();
                        // An empty category means the notification shows only the focus message.
                        if(!focusNotification.getCategory().isEmpty())
                        {
                            for(int i = 0; i < scheduledNotifications.size(); ++i)
                            {
                                Notification notification = scheduledNotifications.get(i);
                                // Shown or due entries of the same category are merged, e.g.
                                // category x with A shown under id 10001 at time 100 and B due at
                                // 200, with now at 300: both messages go into one notification
                                // under id 10001.
                                if (notification.getCategory().equals(focusNotification.getCategory()) &&
                                    (notification.getFiredNotificationId() != -1 ||
                                     notification.getExpiration() <= currentTime) &&
                                    notification != focusNotification)
                                {
                                    timeMessagePair = new NotificationTimeMessagePair();
                                    timeMessagePair.m_message = notification.getMessage();
                                    timeMessagePair.m_expiration = notification.getExpiration();
                                    timeMessagePairList.add(timeMessagePair);
                                    sameCategoryNotificationList.add(notification);

                                    // If we find a fired notification on our list, make sure to declare that we need to re-use
                                    //  the notification id.
                                    if (notification.getFiredNotificationId() != -1)
                                    {
                                        firedNotificationId = notification.getFiredNotificationId();
                                    }
                                }
                            }
                        }

                        // Latest first, so the newest message is the content text and the first
                        // inbox line.
                        Collections.sort(timeMessagePairList);
                        List<String> messageList = new ArrayList<String>();
                        for (int i = 0; i < timeMessagePairList.size(); ++i)
                        {
                            messageList.add(timeMessagePairList.get(i).m_message);
                        }

                        // Decide what notification id this will be tied to.
                        if (firedNotificationId == -1)
                        {
                            // A new id is only drawn when no shown entry of the category exists to
                            // be replaced.
                            firedNotificationId = NotificationManager.getNextNotificationId();
                        }

                        // The focus identifier goes into the intent, so a tap records the focus
                        // entry as the launching one, and the focus sound is used.
                        NotificationManager.notifyNow(this,
                                                      messageList,
                                                      firedNotificationId,
                                                      focusNotification.getIdentifier(),
                                                      focusNotification.getSoundResourceFileName());

                        for (int i = 0; i < sameCategoryNotificationList.size(); ++i)
                        {
                            Notification notification = sameCategoryNotificationList.get(i);
                            // These objects are the same instances held in scheduledNotifications.
                            // Marking them fired here means the outer loop skips them as a focus later
                            // in this pass, so one category produces one OS notification rather than
                            // one per due entry.
                            notification.setFiredNotificationId(firedNotificationId);
                            NotificationManager.cacheNotification(this, notification);
                        }

                        focusNotification.setFiredNotificationId(firedNotificationId);
                        // onNotificationReceived saves the focus entry again and flushes; its
                        // class lock is the one already held here, so the call can re-enter it.
                        NotificationManager.cacheNotification(this, focusNotification);

                        // Call into native code to allow it to be processed.
                        NotificationManager.onNotificationReceived(focusNotification);
                    }
                }

                // Now that any notifications that should have been processed by now have been consumed,
                //  we need to schedule another alarm.
                NotificationManager.setAlarm(this);
            }
        }

        // Orders by expiration, latest first.
        private class NotificationTimeMessagePair implements Comparable<NotificationTimeMessagePair>
        {
            /**
             * Holds a message with its expiration so messages can be ordered by time.
             */
            public long   m_expiration;
            public String m_message;

            @Override
            public int compareTo(NotificationTimeMessagePair nextMessagePair)
            {
                // Returns -1 when this expiration is later, e.g. 300 against 100, so the sort puts
                // 300 first; equal times return 0, and since Collections.sort keeps equal elements
                // in their order, the focus message stays first among ties.
                return m_expiration > nextMessagePair.m_expiration ? -1 :
                       m_expiration == nextMessagePair.m_expiration ? 0 : 1;
            }
        }
    }

    /**
     * Any broadcast it receives re-arms the alarm from the stored entries, whatever the intent's
     * action.
     */
    public static class ReceiverImpl extends BroadcastReceiver
    {
        public ReceiverImpl() { }
        @Override public void onReceive(Context context, Intent intent)
        {
            // Schedule the first or next alarm.
            NotificationManager.setAlarm(context);
        }
    }
}
