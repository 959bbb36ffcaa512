/*
 * Holds process-wide static references to the Application, its resource provider, the current main
 * activity, a main-thread Handler and the LifecycleProvider. The Application fills the first of
 * these once at startup, and the main activity sets and clears itself. Modules read them through
 * synchronized getters, so each read and write is atomic. runOnMainThread needs
 * setMainApplicationInstance to have run first, since it uses the Handler made there.
 */
package com.eltanix.bf_core.application;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

/**
 * Process-wide access to the main Application, the running main Activity, the main thread and the
 * lifecycle listeners. The app's Application and main Activity fill it.
 */
public class ApplicationContext
{
    private static Application m_mainApplication = null;
    private static BFSApplicationResources m_applicationResources = null;
    private static Activity m_mainActivity = null;
    private static Handler m_mainHandler = null;
    /**
     * A provider exists from class load, but setMainApplicationInstance replaces it, dropping any
     * listeners registered before that call.
     */
    private static LifecycleProvider m_lifecycleProvider = new LifecycleProvider();

    /**
     * Called once when the process starts. Listeners and the main activity start out empty.
     */
    public static synchronized void setMainApplicationInstance(Application application, BFSApplicationResources applicationResources)
    {
        m_mainApplication = application;
        m_applicationResources = applicationResources;
        m_mainActivity = null;
        m_mainHandler = new Handler(Looper.getMainLooper());
        m_lifecycleProvider = new LifecycleProvider();
    }

    public static synchronized void setMainActivityInstance(Activity activity)
    {
        m_mainActivity = activity;
    }

    public static synchronized Application getMainApplicationInstance()
    {
        return m_mainApplication;
    }

    public static synchronized BFSApplicationResources getApplicationResources()
    {
        return m_applicationResources;
    }

    public static synchronized Activity getMainActivityInstance()
    {
        return m_mainActivity;
    }

    public static synchronized Handler getMainHandlerInstance()
    {
        return m_mainHandler;
    }

    public static synchronized LifecycleProvider getLifecycleProvider()
    {
        return m_lifecycleProvider;
    }

    /**
     * Posts the runnable to the main thread; it runs once the main looper gets to it.
     */
    public static void runOnMainThread(Runnable runnable)
    {
        // Before setMainApplicationInstance has run, the handler is null and this throws
        // NullPointerException.
        getMainHandlerInstance().post(runnable);
    }
}
