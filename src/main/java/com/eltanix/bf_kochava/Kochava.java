/*
 * Wraps a Kochava tracker Feature behind one shared instance. createSharedInstance builds the
 * wrapper, and its constructor posts the tracker's creation to the main thread, so m_kochava stays
 * null until that Runnable runs. Until then sendEvent and linkIdentities do nothing and
 * getDeviceId returns "". All three lock the same instance that the Runnable locks while it
 * assigns the tracker.
 */
package com.eltanix.bf_kochava;

import android.app.Activity;

import com.eltanix.bf_core.application.ApplicationContext;
import com.kochava.android.tracker.Feature;

import java.util.HashMap;
import java.util.Map;

public class Kochava
{
	/**
	 * Replaced on every createSharedInstance call; null until the first one.
	 */
	static private Kochava m_sharedInstance = null;

	private Feature m_kochava = null;

	private Kochava (final String kochava_app_id, final String[] identity_link_keys, final String[] identity_link_values)
	{
		ApplicationContext.runOnMainThread (new Runnable ()
		{
			@Override
			public void run ()
			{
				synchronized (Kochava.this)
				{
					Activity main_activity = ApplicationContext.getMainActivityInstance ();
					HashMap<String,Object> init_params = new HashMap<String,Object>();
					init_params.put("kochava_app_id", kochava_app_id);

					// identity_link_values must be at least as long as the keys; an empty key
					// array adds no identity_link entry at all.
					if (identity_link_keys.length > 0)
					{
						HashMap<String,String> identity_links = new HashMap<String,String>();
						for (int i = 0; i < identity_link_keys.length; ++i)
						{
							// A repeated key keeps the value of its last occurrence.
							identity_links.put(identity_link_keys[i], identity_link_values[i]);
						}
						init_params.put("identity_link", identity_links);
					}		
					m_kochava = new Feature(main_activity, init_params);
				}
			}
		});
	}

	public static void createSharedInstance (String kochava_app_id, String[] identity_link_keys, String[] identity_link_values)
	{
		m_sharedInstance = new Kochava(kochava_app_id, identity_link_keys, identity_link_values);
	}

	public static Kochava getSharedInstance()
	{
		return m_sharedInstance;
	}

	public static boolean isSharedInstanceValid()
	{
		if (m_sharedInstance != null)
			return true;
		return false;
	}

	public synchronized void sendEvent (String event_name, String event_data)
	{
		if (m_kochava != null)
		{
			m_kochava.event (event_name, event_data);
		}
	}

	public synchronized void linkIdentities (String[] identity_link_keys, String[] identity_link_values)
	{
		if (m_kochava != null)
		{
			Map<String,String> identity_links = new HashMap<String,String>();
			for (int i = 0; i < identity_link_keys.length; ++i)
			{
				identity_links.put(identity_link_keys[i], identity_link_values[i]);
			}
			
			m_kochava.linkIdentity (identity_links);
		}
	}

	public synchronized String getDeviceId ()
	{
		String id = "";
		
		// The device id comes from a static call, but only once the tracker exists, so an
		// uninitialised wrapper still answers "".
		if (m_kochava != null)
			id = Feature.getKochavaDeviceId();
		
		return id;
	}
}
