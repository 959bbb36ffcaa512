/*
 * Reads a whole file into memory, given a path relative to the app's files directory, through the
 * Application held by ApplicationContext.
 */
package com.eltanix.bf_core.filesystem;

import com.eltanix.bf_core.application.ApplicationContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class BFSDataFile
{
    /**
     * The bytes of the file at path under the app's files folder; throws when it cannot be read.
     */
    public static byte[] readContentsOfFile(String path) throws IOException
    {
        return Files.readAllBytes(new File(ApplicationContext.getMainApplicationInstance().getFilesDir(), path).toPath());
    }
}
