/*
 * Keeps string keys mapped to serializable objects in memory, and persists the whole map by Java
 * serialization to a file in the app's files directory. The constructor loads the file once.
 * writeObject changes only memory until flush rewrites the file with the full map. close empties
 * the in-memory map without writing it.
 */
package com.eltanix.bf_core.data;

import android.content.Context;

import com.eltanix.bf_core.debug.BFSDebug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * A key to object store kept in a file private to the app. The file is read when the store is
 * opened; changes reach it on flush.
 */
public class BFSSimpleSecureDataStore
{
    private final File m_file;
    private HashMap<String, Object> m_data = new HashMap<String, Object>();

    @SuppressWarnings("unchecked")
    public BFSSimpleSecureDataStore(Context context, String name)
    {
        m_file = new File(context.getFilesDir(), name);
        // A missing or unreadable file leaves the store empty; read errors are logged, not thrown.
        if (m_file.exists())
        {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(m_file)))
            {
                m_data = (HashMap<String, Object>)in.readObject();
            }
            catch (Exception e)
            {
                BFSDebug.e("BFSSimpleSecureDataStore: cannot read " + m_file, e);
            }
        }
    }

    public Object readObject(String key)
    {
        return m_data.get(key);
    }

    /**
     * A null value removes the key. Values must be Serializable.
     */
    public void writeObject(String key, Serializable value)
    {
        if (value == null)
        {
            m_data.remove(key);
        }
        else
        {
            m_data.put(key, value);
        }
    }

    public void flush()
    {
        // The whole map is written each time, replacing the file; on failure the error is only
        // logged and the in-memory data stays as it was.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(m_file)))
        {
            out.writeObject(m_data);
        }
        catch (Exception e)
        {
            BFSDebug.e("BFSSimpleSecureDataStore: cannot write " + m_file, e);
        }
    }

    public void close()
    {
        // Unflushed changes are dropped, so call flush first to keep them.
        m_data = new HashMap<String, Object>();
    }
}
