// Stand-in for the DoubleClick conversion reporter (not served here; the reporting server is not
// rebuilt): logs each report.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public class DoubleClickConversionReporter
{
    /**
     * This only logs, whereas the library sends the conversion ping to Google.
     */
    public static void reportWithConversionId(Context context, String conversionId, String label, String value, boolean isRepeatable)
    {
        Log.i("DoubleClickConversion", "report " + conversionId + " label " + label + " value " + value
                + " repeatable " + isRepeatable + " from " + context.getClass().getName());
    }
}
