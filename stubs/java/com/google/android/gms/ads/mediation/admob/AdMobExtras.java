// Stand-in for Google Mobile Ads' AdMobExtras (not served here): the key-values sent with a request.
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

/**
 * Implements no NetworkExtras interface, unlike the real AdMobExtras.
 */
public final class AdMobExtras
{
    private final Bundle m_extras;

    public AdMobExtras(Bundle extras)
    {
        m_extras = extras;
    }

    public Bundle getExtras()
    {
        return m_extras;
    }
}
