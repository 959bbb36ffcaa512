// Stand-in for Google Mobile Ads' PublisherInterstitialAd (not served here; the ad service is
// not rebuilt): loadAd logs the request and answers on the main thread, loaded when an ad unit
// id is set, else failed; show of a loaded ad opens it and the player closes it.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdListener;

public final class PublisherInterstitialAd
{
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    private static final String TAG = "PublisherInterstitialAd";

    private AdListener m_adListener = new AdListener() { };
    private String m_adUnitId = null;
    private boolean m_loaded = false;

    public PublisherInterstitialAd(Context context)
    {
    }

    public void setAdListener(AdListener adListener)
    {
        m_adListener = adListener;
    }

    public void setAdUnitId(String adUnitId)
    {
        m_adUnitId = adUnitId;
    }

    public void loadAd(PublisherAdRequest request)
    {
        Log.i(TAG, "loadAd " + m_adUnitId + " " + request);
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (m_adUnitId == null || m_adUnitId.isEmpty())
                {
                    m_adListener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
                }
                else
                {
                    m_loaded = true;
                    m_adListener.onAdLoaded();
                }
            }
        });
    }

    public void show()
    {
        if (m_loaded)
        {
            m_loaded = false;
            Log.i(TAG, "show " + m_adUnitId);
            // onAdClosed follows onAdOpened at once and nothing is displayed, whereas a real
            // interstitial stays on screen until the user dismisses it.
            m_adListener.onAdOpened();
            m_adListener.onAdClosed();
        }
    }
}
