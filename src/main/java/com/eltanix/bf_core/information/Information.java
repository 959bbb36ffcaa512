/*
 * Answers two device and app questions for the modules through the Application held by
 * ApplicationContext: the current network type, and a folder for sharing files.
 */
package com.eltanix.bf_core.information;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.eltanix.bf_core.application.ApplicationContext;

import java.io.File;

public class Information
{
    /**
     * The active network's type name, or the literal "none" when there is no connected network.
     */
    public static String getNetworkTypeAsString()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager)ApplicationContext.getMainApplicationInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated the same as having no network.
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        if (networkInfo == null || !networkInfo.isConnected())
        {
            return "none";
        }
        // The name comes from NetworkInfo, for example WIFI or MOBILE.
        return networkInfo.getTypeName();
    }

    /**
     * The folder under the app's files for files shared with other apps (the FileProvider's
     * "share" path). It is made if missing.
     */
    public static String getApplicationFileSharePath()
    {
        File shareDir = new File(ApplicationContext.getMainApplicationInstance().getFilesDir(), "share");
        // mkdirs returns false when the folder already exists; that result is ignored and the path
        // is returned either way.
        shareDir.mkdirs();
        return shareDir.getPath();
    }
}
