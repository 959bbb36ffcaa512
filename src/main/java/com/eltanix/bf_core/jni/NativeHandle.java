/*
 * Holds at most one pending native callback handle under a lock. set claims the slot only while it
 * is empty. swap takes the handle out atomically, so exactly one caller receives it.
 */
package com.eltanix.bf_core.jni;

/**
 * One pending native callback handle; 0 means none is pending.
 */
public class NativeHandle
{
    private long m_handle = 0;

    /**
     * Returns false, and keeps the pending handle, while one is already pending.
     */
    public synchronized boolean set(long handle)
    {
        if (m_handle != 0)
        {
            return false;
        }
        m_handle = handle;
        return true;
    }

    /**
     * Hands the pending handle over in a new NativeHandle and leaves this one empty.
     */
    public synchronized NativeHandle swap()
    {
        NativeHandle pending = new NativeHandle();
        pending.m_handle = m_handle;
        m_handle = 0;
        return pending;
    }

    public synchronized long get()
    {
        return m_handle;
    }
}
