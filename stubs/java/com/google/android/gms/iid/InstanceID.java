// Stand-in for Google Play services' InstanceID (not served here; the token server is not
// rebuilt): a token made from this app instance's id and the sender, the same on each call for
// the same sender. It fails as the real one does when there is no network.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID
{
    private final Context m_context;

    private InstanceID(Context context)
    {
        m_context = context;
    }

    public static InstanceID getInstance(Context context)
    {
        return new InstanceID(context.getApplicationContext());
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException
    {
        NetworkInfo network = ((ConnectivityManager)m_context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected())
        {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        SharedPreferences preferences = m_context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
        String id = preferences.getString("id", null);
        if (id == null)
        {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("id", id).commit();
        }
        // The extras are ignored, and the token is always the stored id, scope and sender joined
        // by colons, never one issued by a server.
        return id + ":" + scope + ":" + authorizedEntity;
    }
}
