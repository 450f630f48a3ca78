/*
 * Callbacks SyncService uses for queue requests and uploads sent without a target path.
 */
package com.ti.education.shiny.service;

import java.io.File;

public interface ISyncHandler {

    public void workMyQueue(final String user);

    public void receivedFile(final String user, final File file,
            final String filePath);

}
