/*
 * Serves the sync file operations on the host for the calling user. getFile reads a whole file
 * into memory and shares one array per path and modification time through a static cache of weak
 * references. Concurrent readers of an unchanged file therefore get the same array, while arrays
 * no caller holds can be collected. putFile streams an upload either to a given path or, when no
 * path is given, into a fresh temporary folder, and then hands it to the static ISyncHandler.
 * workMyQueue forwards to that same handler, and the remaining five methods always throw.
 */
package com.ti.education.shiny.service;

import com.ti.education.shiny.ShinyServiceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SyncService implements ISyncV1 {

    private static final int BUFFER_SIZE = 32 * 1024;

    private final static Logger LOGGER = Logger.getLogger("SyncService");

    /**
     * Shared by every instance and replaced for all of them by setHandler. When it is null,
     * workMyQueue does nothing and putFile skips its notification.
     */
    private static ISyncHandler syncHandler;

    public static final void setHandler(final ISyncHandler handler) {
        syncHandler = handler;
    }

    @Override
    public void workMyQueue() {
        final Principal principal = ShinyServiceUtils.getUserPrincipal();

        if (SyncService.syncHandler != null) {
            SyncService.syncHandler.workMyQueue(principal.getName());
        }
    }

    /**
     * Keys have the form path@lastModified, so a modified file gets a new key. Values are weak, so
     * a cached array survives only while some caller still holds it.
     */
    private static final Map<String, WeakReference<byte[]>> filePath2FileData = new HashMap<String, WeakReference<byte[]>>();

    /**
     * Guards both the plain HashMap and the file read. Two callers that miss on the same key
     * therefore read the file once, because the second one finds the first one's entry.
     */
    private static final Object lock = new Object();

    @Override
    public byte[] getFile(final String filePath) throws IOException {
        final File file = new File(filePath);
        // The array is sized with an int cast, so files larger than Integer.MAX_VALUE bytes are
        // refused before anything is read.
        if (file.length() > Integer.MAX_VALUE) {
            throw new IllegalStateException("File too large to transfer.");
        }

        final String username = ShinyServiceUtils.getUserPrincipal().getName();

        byte[] fileData;

        // We will optimize access to the file based on the filePath. Multiple
        // users requesting the same filePath will access the same instance of
        // the file data, as long as the file is not modified.
        final String cacheKey = filePath + "@" + file.lastModified();
        synchronized (SyncService.lock) {
            WeakReference<byte[]> weakReference2FileData;
            weakReference2FileData = SyncService.filePath2FileData.get(cacheKey);
            // A miss is either no entry or an entry whose array was collected. For example, a
            // missing file "data.bin" has length 0 and lastModified 0, so its key is "data.bin@0".
            // That key misses, and the FileInputStream constructor then throws
            // FileNotFoundException.
            if (null == weakReference2FileData
                    || null == weakReference2FileData.get()) {
                SyncService.LOGGER.log(Level.FINEST, "Reading '" + filePath
                        + "'");
                // The file was never requested, and is not stored statically in
                // memory currently.
                fileData = new byte[(int) file.length()];
                final FileInputStream in = new FileInputStream(file);
                try {
                    int offset = 0;
                    int bytesRead;
                    // read returns -1 at end of file and 0 once the array is full, so the loop
                    // ends either way. For an empty file it ends at once.
                    while ((bytesRead = in.read(fileData, offset, fileData.length - offset)) > 0) {
                        offset += bytesRead;
                    }
                } finally {
                    in.close();
                }
                // Putting the entry again replaces a collected reference stored under the same
                // key.
                weakReference2FileData = new WeakReference<byte[]>(fileData);
                SyncService.filePath2FileData.put(cacheKey,
                        weakReference2FileData);
            } else {
                // There is a recent instance of the file data present in
                // memory.
                fileData = weakReference2FileData.get();
            }
        }

        // Concatenating the array logs its identity string, not its bytes.
        SyncService.LOGGER.log(Level.FINEST, "Returning '" + fileData
                + "' for file '" + filePath + "' to user " + username);

        return fileData;
    }

    @Override
    public void putFile(final String filePath, final String filename,
            final InputStream data) throws IOException {
        // A null filePath selects the temporary-folder route and, later, the handler callback.
        final boolean isUnprompted = null == filePath;

        final File file;
        if (isUnprompted) {
            final File tmpFile = File.createTempFile("shiny", "");
            // createTempFile reserves a unique name. Deleting that file and calling mkdirs turns
            // the name into a directory for the upload.
            tmpFile.delete();
            tmpFile.mkdirs();

            file = new File(tmpFile, filename);
            // The file name is kept inside the new temporary folder.
            if (!tmpFile.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
                throw new IOException("'" + filename + "' is not a file name.");
            }
        } else {
            file = new File(filePath);
        }

        SyncService.LOGGER.log(Level.FINE, "receiving " + file.getAbsolutePath());

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            final byte buffer[] = new byte[SyncService.BUFFER_SIZE];
            int readBytes = 0;
            // readBytes starts at 0 so the loop is entered. A -1 from read ends it, and a 0-byte
            // read writes nothing.
            while (readBytes >= 0) {
                readBytes = data.read(buffer);
                if (readBytes > 0) {
                    out.write(buffer, 0, readBytes);
                }
            }
        } finally {
            if (out != null) {
                out.close();
            }
            // The incoming stream is closed here too, even when opening or writing the output
            // fails.
            data.close();
        }

        // The handler sees the file only after it is fully written and closed. It receives the
        // File and its absolute path.
        if (isUnprompted && null != SyncService.syncHandler) {
            final String username = ShinyServiceUtils.getUserPrincipal()
                    .getName();
            SyncService.syncHandler.receivedFile(username, file,
                    file.getAbsolutePath());
        }

        // This runs for both kinds of upload, so the written file is scheduled for deletion when
        // the JVM exits.
        file.deleteOnExit();
    }

    @Override
    public void deleteFile(String filename) {
        // This and the next four operations throw unconditionally when called on the host.
        throw new RuntimeException("The client should not be calling this in the host\u00d6");
    }

    @Override
    public void mkDir(String dirname) {
        throw new RuntimeException("The client should not be calling this in the host\u00d6");
    }

    @Override
    public boolean doesPathExist(String path) {
        throw new RuntimeException("The client should not be calling this in the host\u00d6");
    }

    @Override
    public boolean isFile(String path) {
        throw new RuntimeException("The client should not be calling this in the host\u00d6");
    }

    @Override
    public boolean isFolder(String path) {
        throw new RuntimeException("The client should not be calling this in the host\u00d6");
    }

}
