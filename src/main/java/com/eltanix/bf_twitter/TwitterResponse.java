/*
 * Builds PlatformError instances for the Twitter share module, always in the domain "twitter",
 * with the caller's code and message.
 */
package com.eltanix.bf_twitter;

import com.eltanix.bf_core.error.PlatformError;

public class TwitterResponse
{
    /**
     * Codes: 0 Twitter app not found, 1 request in flight, 3 share failed or cancelled.
     */
    public static PlatformError createPlatformError(int code, String message)
    {
        return new PlatformError("twitter", message, code);
    }
}
