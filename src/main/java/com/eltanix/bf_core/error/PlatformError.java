/*
 * Carries an error's domain, message and code, and implements Parcelable so it can be written into
 * a Parcel and rebuilt from one. writeToParcel writes domain, message and code in that order, and
 * CREATOR reads them back in the same order.
 */
package com.eltanix.bf_core.error;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An error handed to native code: the module's domain, a message and the module's error code.
 * Parcelable, so it can travel as an Intent extra.
 */
public class PlatformError implements Parcelable
{
    private final String m_domain;
    private final String m_message;
    private final int m_code;

    public PlatformError(String domain, String message, int code)
    {
        m_domain = domain;
        m_message = message;
        m_code = code;
    }

    public int getCode()
    {
        return m_code;
    }

    @Override
    public String toString()
    {
        return "PlatformError(" + m_domain + ", " + m_code + "): " + m_message;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeString(m_domain);
        parcel.writeString(m_message);
        parcel.writeInt(m_code);
    }

    public static final Parcelable.Creator<PlatformError> CREATOR = new Parcelable.Creator<PlatformError>()
    {
        @Override
        public PlatformError createFromParcel(Parcel parcel)
        {
            // Java evaluates arguments left to right, so the reads match the write order: domain,
            // message, then code. Changing either order breaks round trips.
            return new PlatformError(parcel.readString(), parcel.readString(), parcel.readInt());
        }

        @Override
        public PlatformError[] newArray(int size)
        {
            return new PlatformError[size];
        }
    };
}
