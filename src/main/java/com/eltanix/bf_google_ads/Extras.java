/*
 * Turns parallel key and value arrays into targeting entries, and turns those entries into
 * AdMobExtras that carry them as string values in a Bundle.
 */
package com.eltanix.bf_google_ads;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.util.ArrayList;
import java.util.List;

/**
 * Key-value targeting parameters for ad requests.
 */
public class Extras
{
	public static class TargetingParamsEntry
	{
		public final String m_key;
		public final String m_value;

		public TargetingParamsEntry(String key, String value)
		{
			m_key = key;
			m_value = value;
		}
	}

	/**
	 * Keys and values are paired by index.
	 */
	public static List<TargetingParamsEntry> createTargetingParamsEntries(String[] keys, String[] values)
	{
		List<TargetingParamsEntry> entries = new ArrayList<TargetingParamsEntry>();
		// The loop runs over keys, so values must be at least as long: extra values are ignored,
		// and a shorter values array throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keys.length; ++i)
		{
			entries.add(new TargetingParamsEntry(keys[i], values[i]));
		}
		return entries;
	}

	/**
	 * Entries are put in list order, so a later entry with the same key wins.
	 */
	public static AdMobExtras createExtras(List<TargetingParamsEntry> entries)
	{
		// An empty list yields extras with an empty Bundle.
		Bundle bundle = new Bundle();
		for (TargetingParamsEntry entry : entries)
		{
			bundle.putString(entry.m_key, entry.m_value);
		}
		return new AdMobExtras(bundle);
	}
}
