/*
 * File synchronization contract published under URL_SUFFIX, covering queue processing, whole-file
 * reads and writes, and path queries. SyncService serves only workMyQueue, getFile and putFile on
 * the host, and the rest throw.
 */
package com.ti.education.shiny.service;

import java.io.IOException;
import java.io.InputStream;

public interface ISyncV1 {

    /** Represents the url suffix for this interface. */
    public static final String URL_SUFFIX = "/sync";

    public void workMyQueue();

    public byte[] getFile(final String filePath) throws IOException;

    public void putFile(final String filePath, final String filename,
            final InputStream data) throws IOException;
    
    public void deleteFile(final String filename);
    
    public void mkDir(final String dirname);
    
    public boolean doesPathExist(final String path);
    
    public boolean isFile(final String path);
    
    public boolean isFolder(final String path);

}
