/*
 * Registers the app with ApplicationContext when the process starts, and answers the modules'
 * lookups of the activity class and resource ids.
 */
package com.alvador.papertoss;

import android.app.Application;

import com.eltanix.bf_core.application.ApplicationContext;
import com.eltanix.bf_core.application.BFSApplicationResources;

/**
 * The app's Application: fills ApplicationContext when the process starts, so services that run
 * without the activity find the application and its resources.
 */
public class PaperTossApplication extends Application implements BFSApplicationResources
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        ApplicationContext.setMainApplicationInstance(this, this);
    }

    @Override
    public Class<?> getClass(ClassType classType)
    {
        // Every class type maps to MainActivity; the enum has no other.
        return MainActivity.class;
    }

    @Override
    public int getResourceId(ResourceType resourceType)
    {
        switch (resourceType)
        {
            case ResourceType_ApplicationName:
                return R.string.app_name;
            case ResourceType_NotificationIconSmall:
                return R.drawable.notification_icon;
            default:
                // Any other type, such as the large notification icon, yields 0, meaning the app
                // has none.
                return 0;
        }
    }
}
