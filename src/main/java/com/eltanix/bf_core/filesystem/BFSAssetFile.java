/*
 * Reads a whole file from the app's packaged assets into memory, using the Application held by
 * ApplicationContext.
 */
package com.eltanix.bf_core.filesystem;

import com.eltanix.bf_core.application.ApplicationContext;

import java.io.IOException;
import java.io.InputStream;

public class BFSAssetFile
{
    /**
     * The bytes of the app asset at path; throws when it cannot be read.
     */
    public static byte[] readContentsOfFile(String path) throws IOException
    {
        // try-with-resources closes the stream even when the read throws.
        try (InputStream in = ApplicationContext.getMainApplicationInstance().getAssets().open(path))
        {
            return in.readAllBytes();
        }
    }
}
