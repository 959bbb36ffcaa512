// Part of the native game's stand-in (stubs/native/papertoss.c): the library forwards each
// native callback here, where it is kept for tests and the start example to read, and printed.
package com.alvador.papertoss.stubs;

import com.eltanix.bf_core.error.PlatformError;
import com.eltanix.bf_notification.Notification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NativeRecorder
{
    private static final List<Object[]> m_calls = new ArrayList<Object[]>();

    private static synchronized void record(Object... call)
    {
        m_calls.add(call);
        System.out.println("native " + Arrays.toString(call));
    }

    /**
     * The arguments of each recorded call of the named callback, oldest first.
     */
    public static synchronized List<Object[]> calls(String name)
    {
        List<Object[]> calls = new ArrayList<Object[]>();
        for (Object[] call : m_calls)
        {
            if (call[0].equals(name))
            {
                calls.add(Arrays.copyOfRange(call, 1, call.length));
            }
        }
        return calls;
    }

    public static synchronized void clear()
    {
        m_calls.clear();
    }

    public static void nativeTextInputDismissed(boolean cancelled, String text, long handle)
    {
        record("nativeTextInputDismissed", cancelled, text, handle);
    }

    public static void nativeTwitterCallback(PlatformError error, long handle)
    {
        record("nativeTwitterCallback", error, handle);
    }

    public static void nativeOnPushTokenReceived(String token, long handle, PlatformError error)
    {
        record("nativeOnPushTokenReceived", token, handle, error);
    }

    public static void nativeOnNotificationReceived(Notification notification)
    {
        record("nativeOnNotificationReceived", notification);
    }

    public static void nativeOnRecordLaunchFromNotification(String identifier)
    {
        record("nativeOnRecordLaunchFromNotification", identifier);
    }
}
