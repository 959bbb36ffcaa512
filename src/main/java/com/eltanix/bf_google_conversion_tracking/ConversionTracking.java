/*
 * Reports a conversion id to the DoubleClick conversion reporter, using the main application as
 * its context.
 */
package com.eltanix.bf_google_conversion_tracking;

import android.content.Context;

import com.eltanix.bf_core.application.ApplicationContext;
import com.google.ads.conversiontracking.DoubleClickConversionReporter;

public class ConversionTracking {
	public static void TrackConversion( String conversion_id )
	{
		Context activity = ApplicationContext.getMainApplicationInstance();
		// Without a main application the conversion is silently dropped: there is no retry and no
		// error.
		if( activity != null )
		{
			DoubleClickConversionReporter.reportWithConversionId(activity, conversion_id, null, null, false);
		}
	}
}
