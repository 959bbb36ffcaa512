/*
 * Base class for lifecycle receivers: LifecycleProvider calls the matching method on each
 * registered one. Every method has an empty body, so a subclass overrides only the callbacks it
 * needs.
 */
package com.eltanix.bf_core.application;

import android.content.Intent;

/**
 * Receives the main activity's lifecycle through the LifecycleProvider. Every callback is empty;
 * modules override the ones they need.
 */
public abstract class LifecycleListener
{
    public void onActivityCreate() { }
    public void onActivityResume(boolean isInitialLaunch) { }
    public void onActivityPause() { }
    public void onActivityStop() { }
    public void onActivityDestroy() { }
    public void onActivityResult(int requestCode, int resultCode, Intent data) { }
    public void onHandleIntent(Intent intent) { }
    public void onPushTokenReceived(String token, String pushType) { }
}
