// Stand-in for Google Mobile Ads' PublisherAdRequest (not served here): the targeting
// key-values and the child-directed flag of one request.
package com.google.android.gms.ads.doubleclick;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

public final class PublisherAdRequest
{
    private final Bundle m_targeting;
    private final boolean m_childDirected;

    private PublisherAdRequest(Builder builder)
    {
        m_targeting = builder.m_targeting;
        m_childDirected = builder.m_childDirected;
    }

    @Override
    public String toString()
    {
        return "targeting " + m_targeting + " childDirected " + m_childDirected;
    }

    public static final class Builder
    {
        private final Bundle m_targeting = new Bundle();
        private boolean m_childDirected = false;

        public Builder addNetworkExtras(AdMobExtras extras)
        {
            // Merges the extras into the targeting bundle; the library keeps network extras apart,
            // keyed by their class.
            m_targeting.putAll(extras.getExtras());
            return this;
        }

        public Builder tagForChildDirectedTreatment(boolean childDirected)
        {
            m_childDirected = childDirected;
            return this;
        }

        public PublisherAdRequest build()
        {
            return new PublisherAdRequest(this);
        }
    }
}
