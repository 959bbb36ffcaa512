/*
 * Drives a Localytics analytics session from the app lifecycle. makeInstance registers the object
 * with the lifecycle provider, but nothing is sent until startSession integrates the library and
 * sets m_sessionStarted. After that, pause closes and uploads the session, resume reopens and
 * uploads it, and new intents are forwarded. Custom dimensions set before the session starts are
 * cached and replayed when the library reports, through this object's AnalyticsListener callbacks,
 * that a session is opening. Public calls are synchronized on the instance.
 */
package com.eltanix.bf_localytics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.eltanix.bf_core.application.ApplicationContext;
import com.eltanix.bf_core.application.LifecycleListener;
import com.eltanix.bf_core.application.LifecycleProvider;
import com.eltanix.bf_core.debug.BFSDebug;
import com.localytics.android.AnalyticsListener;
import com.localytics.android.Localytics;

import java.util.HashMap;
import java.util.Map;

public final class BFLocalytics extends LifecycleListener implements AnalyticsListener
{
	private String m_apiKey = null;
	private boolean m_loggingEnabled = false;
	private boolean m_sessionStarted = false;
	private String[] m_customDimensions = null;
	/**
	 * Number of dimension slots that setCustomDimensions writes or clears, indices 0 to 19.
	 */
	private final int MAX_CUSTOM_DIMENSIONS = 20;

	private BFLocalytics(final String apiKey, boolean loggingEnabled, LifecycleProvider lifeCycleProvider)
	{
		// Registers before the fields are set, so the provider holds this listener from
		// construction on.
		lifeCycleProvider.addLifecycleListener (this);
		m_apiKey = apiKey;
		m_loggingEnabled = loggingEnabled;
	}
	
	public static BFLocalytics makeInstance (String apiKey, boolean loggingEnabled)
	{
		LifecycleProvider lifecycleProvider = ApplicationContext.getLifecycleProvider ();
		return new BFLocalytics(apiKey, loggingEnabled, lifecycleProvider);
	}

	@Override
	public void onHandleIntent (Intent intent)
	{
		// Intents that arrive before startSession are dropped rather than forwarded.
		if (m_sessionStarted == true)
		{
			Activity activity = ApplicationContext.getMainActivityInstance ();
			Localytics.onNewIntent(activity, intent);
		}
	}

	@Override
	public void onActivityPause ()
	{		
		// Library failures are logged, not rethrown, so a lifecycle callback never fails because
		// of analytics.
		try
		{
			if (m_sessionStarted == true)
			{
				Localytics.closeSession ();
				Localytics.upload ();
			}
		}
		catch (Exception e)
		{
			BFSDebug.e ("Localytics.closeSession:", e);
		}
	}

	@Override
	public void onActivityResume (boolean isInitialLaunch)
	{
		synchronized (BFLocalytics.this)
		{
			try
			{
				if (m_sessionStarted == true)
				{
					Localytics.openSession ();
					Localytics.upload ();
				}
			}
			catch (Exception e)
			{
				BFSDebug.e ("Localytics.openSession:", e);
			}
		}
	}

	@Override
	public void localyticsSessionWillOpen (boolean isFirst, boolean isUpgrade, boolean isResume)
	{
		// Replays dimensions cached by setCustomDimensions before the session started, then clears
		// the cache.
		if (m_customDimensions != null)
		{
			setCustomDimensions (m_customDimensions);
			m_customDimensions = null;
		}
	}

	@Override
	public void localyticsSessionDidOpen (boolean isFirst, boolean isUpgrade, boolean isResume)
	{
	}

	@Override
	public void localyticsSessionWillClose()
	{
	}

	@Override
	public void localyticsDidTagEvent (String eventName, Map<String, String> attributes, long customerValueIncrease)
	{
	}

	public synchronized void startSession ()
	{
		try
		{
			Context context = ApplicationContext.getMainApplicationInstance ();
			Localytics.integrate (context, m_apiKey);
			Localytics.setLoggingEnabled (m_loggingEnabled);
			// The listener is set before openSession so the session-opening callback can reach
			// this object.
			Localytics.setAnalyticsListener (this);

			Localytics.openSession ();
			Localytics.upload ();

			// Reached only if every call above succeeded; on an exception the flag stays false and
			// the lifecycle callbacks stay silent.
			m_sessionStarted = true;
		}
		catch (Exception e)
		{
			BFSDebug.e ("Localytics.startSession:", e);
		}
	}

	public synchronized void flushEvents ()
	{
		Localytics.upload ();
	}

	public synchronized void associateUserId (String userId)
	{
		Localytics.setCustomerId (userId);
	}

	public synchronized void associateUserInformation (String[] user_information_keys, String[] user_information_values)
	{
		// Values must be at least as long as keys; key i gets value i.
		for (int i = 0; i < user_information_keys.length; ++i)
		{
			Localytics.setProfileAttribute (user_information_keys[i], user_information_values[i]);
		}
	}

	public synchronized void disassociateUserInformation (String[] user_information_keys)
	{
		for (int i = 0; i < user_information_keys.length; ++i)
		{
			Localytics.deleteProfileAttribute (user_information_keys[i]);
		}
	}

	public synchronized void sendEvent (String eventString, String[] attributeKeys, String[] attributeValues, long value)
	{
		try
		{
			Map<String, String> attributes = new HashMap<String, String>();

			// Keys and values pair by index; a repeated key keeps its last value.
			for (int i = 0; i < attributeKeys.length; i++)
			{
				attributes.put (attributeKeys[i], attributeValues[i]);
			}

			Localytics.tagEvent(eventString, attributes, value);
		}
		catch (Exception e)
		{
			BFSDebug.e ("Localytics.tagEvent:", e);
		}
	}

	public synchronized void tagScreen (String screenName)
	{
		try
		{
			Localytics.tagScreen (screenName);
		}
		catch (Exception e)
		{
			BFSDebug.e ("Localytics.tagScreen exception:", e);
		}
	}

	public synchronized void setCustomDimensions (String[] customDimensions)
	{
		// Only the latest array is kept; an earlier cached one is replaced.
		if (m_sessionStarted == false)
		{
			//Cache the data, and send it through on session open.
			m_customDimensions = customDimensions;
			return;
		}

		int i = 0;
		for (i = 0; i < customDimensions.length; ++i)
		{
			Localytics.setCustomDimension (i, customDimensions[i]);
		}

		// Clears the slots past the given array: with 3 dimensions, indices 0–2 get values and
		// 3–19 are set to null; with 20 or more this loop does not run.
		for (; i < MAX_CUSTOM_DIMENSIONS; ++i)
		{
			Localytics.setCustomDimension (i, null);
		}
	}
}
