/*
 * Forwards each lifecycle step of the launcher activity to the LifecycleProvider in
 * ApplicationContext. The activity first registers itself there as the main activity, so listeners
 * can reach it during those calls. The launch intent and every later intent go to the same
 * listeners.
 */
package com.alvador.papertoss;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.eltanix.bf_core.application.ApplicationContext;

/**
 * The launcher activity. The native game draws itself; this activity loads it and forwards its
 * lifecycle to the modules through the LifecycleProvider.
 */
public class MainActivity extends Activity
{
    /**
     * The native library loads when the class is first initialized, before any instance exists; if
     * it cannot be found, the class fails to load.
     */
    static
    {
        System.loadLibrary("papertoss");
    }

    /**
     * True until this instance's first onResume, so listeners can tell the first resume from later
     * returns; a recreated activity starts at true again.
     */
    private boolean m_initialLaunch = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registered before any listener is called, so listeners can fetch this activity from
        // ApplicationContext.
        ApplicationContext.setMainActivityInstance(this);
        ApplicationContext.getLifecycleProvider().onActivityCreate();
        ApplicationContext.getLifecycleProvider().onHandleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return the newest one.
        setIntent(intent);
        ApplicationContext.getLifecycleProvider().onHandleIntent(intent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        ApplicationContext.getLifecycleProvider().onActivityResume(m_initialLaunch);
        m_initialLaunch = false;
    }

    @Override
    protected void onPause()
    {
        ApplicationContext.getLifecycleProvider().onActivityPause();
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        ApplicationContext.getLifecycleProvider().onActivityStop();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        ApplicationContext.getLifecycleProvider().onActivityDestroy();
        // Cleared only if no newer activity has registered itself in the meantime.
        if (ApplicationContext.getMainActivityInstance() == this)
        {
            ApplicationContext.setMainActivityInstance(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        ApplicationContext.getLifecycleProvider().onActivityResult(requestCode, resultCode, data);
    }
}
