/*
 * Carries out file requests that arrive as events on the IO thread: append, overwrite, read,
 * rename and delete. Each request has a JSON array payload that starts with a path relative to one
 * of two base directories, chosen by an optional boolean flag. Every handler passes that path
 * through resolveFile before it touches the disk, so the target must stay inside the chosen base.
 * File content travels as Base64 text in both directions. Each handler returns a Single that turns
 * any exception in its body into an error ResponseMessage holding the exception's message.
 */
package com.obvetix.swallowtail.file;

import android.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.obvetix.swallowtail.common.AbstractService;
import com.obvetix.swallowtail.common.Constants;
import com.obvetix.swallowtail.common.ResponseMessage;
import com.obvetix.swallowtail.common.event.ApplicationEvent;
import com.obvetix.swallowtail.common.event.ApplicationEventTypes;
import com.obvetix.swallowtail.common.event.Subscribe;
import com.obvetix.swallowtail.common.event.ThreadMode;

import io.reactivex.Single;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

public class FileService extends AbstractService {
    private static final int BUFFER_SIZE = 2 * 1024 * 1024;
    /**
     * Volatile so that getInstance's unlocked first read sees either null or a fully built
     * instance, never a half-constructed one.
     */
    private static volatile FileService theInstance;

    /**
     * Double-checked locking: once the instance exists, callers skip the lock. The second null
     * check inside the lock stops two threads that both saw null from each building an instance.
     */
    public static FileService getInstance() {
        if (theInstance == null) {
            synchronized (FileService.class) {
                if (theInstance == null) {
                    theInstance = new FileService();
                }
            }
        }

        return theInstance;
    }

    /**
     * Private so getInstance is the only way to obtain the service.
     */
    private FileService() {
    }

    /**
     * The flag selects Constants.filesRoot when true and Constants.root otherwise. Both the base
     * and the joined path are made canonical, which removes ".." segments and follows links, and
     * the result must be the base itself or lie below it. For example, with base /r and path
     * "../x", the canonical path is /x, which does not start with "/r/", so the method throws
     * IOException. The returned File is the joined path, not its canonical form.
     */
    private static File resolveFile(boolean useCache, String path) throws IOException {
        final File base = useCache ? new File(Constants.filesRoot, "") : new File(Constants.root, "");
        final File file = useCache ? new File(Constants.filesRoot, path) : new File(Constants.root, path);
        final String basePath = base.getCanonicalPath();
        final String filePath = file.getCanonicalPath();
        // The trailing separator keeps a sibling such as /rx from passing a plain startsWith check
        // against /r.
        final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        // An empty path resolves to the base itself and is accepted.
        if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
            throw new IOException("Invalid path: " + path);
        }
        return file;
    }

    /**
     * Payload is [path, base64Data, flag?]. The file is opened in append mode, so the bytes go
     * after any existing content, and a missing file is created. A missing parent directory makes
     * the open throw, and that comes back as an error message.
     */
    @Subscribe(eventType = ApplicationEventTypes.FileService_AppendFile_Value, threadMode = ThreadMode.IO)
    public Single<ResponseMessage> onAppendFile(final ApplicationEvent event) {
        return Single.fromCallable(new Callable<ResponseMessage>() {
            @Override
            public ResponseMessage call() throws Exception {
                FileOutputStream output = null;
                try {
                    final JSONArray vals = (JSONArray) event.getPayload();

                    final String path = vals.getString(0);
                    final byte[] data = Base64.decode(vals.getString(1), Base64.DEFAULT);

                    // The base flag is the third element here; when it is absent, Constants.root
                    // is used.
                    final boolean useCache = vals.size() >= 3 ? vals.getBooleanValue(2) : false;

                    final File file = resolveFile(useCache, path);
                    output = new FileOutputStream(file, true);
                    output.write(data);

                    return ResponseMessage.messageWithSuccess();
                } catch (Exception ex) {
                    return ResponseMessage.messageWithError(ex.getMessage());
                } finally {
                    // Closing happens in the finally block; if close itself throws, that exception
                    // replaces the returned message, and the Single emits it as an error.
                    if (output != null) {
                        output.close();
                    }
                }
            }
        });
    }

    /**
     * Same payload and base rules as onAppendFile, but the stream opens without append, so any
     * existing content is replaced by the decoded bytes.
     */
    @Subscribe(eventType = ApplicationEventTypes.FileService_WriteFile_Value, threadMode = ThreadMode.IO)
    public Single<ResponseMessage> onWriteFile(final ApplicationEvent event) {
        return Single.fromCallable(new Callable<ResponseMessage>() {
            @Override
            public ResponseMessage call() throws Exception {
                FileOutputStream output = null;
                try {
                    final JSONArray vals = (JSONArray) event.getPayload();

                    final String path = vals.getString(0);
                    final byte[] data = Base64.decode(vals.getString(1), Base64.DEFAULT);

                    final boolean useCache = vals.size() >= 3 ? vals.getBooleanValue(2) : false;

                    final File file = resolveFile(useCache, path);
                    output = new FileOutputStream(file, false);
                    output.write(data);

                    return ResponseMessage.messageWithSuccess();
                } catch (Exception ex) {
                    return ResponseMessage.messageWithError(ex.getMessage());
                } finally {
                    if (output != null) {
                        output.close();
                    }
                }
            }
        });
    }

    /**
     * Payload is [path, flag?]; the flag is the second element here because there is no data
     * argument. The whole file is read into memory and returned Base64-encoded as the success
     * value.
     */
    @Subscribe(eventType = ApplicationEventTypes.FileService_ReadFile_Value, threadMode = ThreadMode.IO)
    public Single<ResponseMessage> onReadFile(final ApplicationEvent event) {
        return Single.fromCallable(new Callable<ResponseMessage>() {
            @Override
            public ResponseMessage call() throws Exception {
                FileInputStream input = null;
                ByteArrayOutputStream output = null;
                try {
                    final JSONArray vals = (JSONArray) event.getPayload();

                    final String path = vals.getString(0);
                    final boolean useCache = vals.size() >= 2 ? vals.getBooleanValue(1) : false;

                    final File file = resolveFile(useCache, path);

                    output = new ByteArrayOutputStream();
                    if (file.exists() && file.canRead()) {
                        input = new FileInputStream(file);
                        int readed = 0;
                        byte[] buffer = new byte[1024];
                        // read returns -1 at end of file, and only the count it reports is copied
                        // because the last chunk may be partial. For example, a 2500-byte file is
                        // read as 1024, 1024, then 452 bytes.
                        while ((readed = input.read(buffer)) != -1) {
                            output.write(buffer, 0, readed);
                        }
                    }

                    // a missing or unreadable file yields empty content
                    return ResponseMessage.messageWithSuccess(Base64.encodeToString(output.toByteArray(), Base64.DEFAULT));
                } catch (Exception ex) {
                    return ResponseMessage.messageWithError(ex.getMessage());
                } finally {
                    // The in-memory output is closed before the file input; an exception from
                    // either close replaces the returned message.
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                }
            }
        });
    }

    /**
     * Payload is [source, destination, flag?]. Both paths are resolved against the same base, so
     * one request cannot move a file between the two bases.
     */
    @Subscribe(eventType = ApplicationEventTypes.FileService_RenameFile_Value, threadMode = ThreadMode.IO)
    public Single<ResponseMessage> onRenameFile(final ApplicationEvent event) {
        return Single.fromCallable(new Callable<ResponseMessage>() {
            @Override
            public ResponseMessage call() throws Exception {
                try {
                    final JSONArray vals = (JSONArray) event.getPayload();

                    final String path = vals.getString(0);
                    final String destPath = vals.getString(1);
                    final boolean useCache = vals.size() >= 3 ? vals.getBooleanValue(2) : false;

                    File srcFile = resolveFile(useCache, path);
                    File destFile = resolveFile(useCache, destPath);

                    // The success value is renameTo's boolean, and false is also returned when the
                    // source does not exist, so callers must read the value, not just the success
                    // status.
                    return ResponseMessage.messageWithSuccess(srcFile.exists() ? srcFile.renameTo(destFile) : false);
                } catch (Exception ex) {
                    return ResponseMessage.messageWithError(ex.getMessage());
                }
            }
        });
    }

    /**
     * Payload is [path, flag?]. Deleting a file that does not exist counts as success; an error is
     * reported only when an existing file refuses deletion, which File.delete does for a non-empty
     * directory.
     */
    @Subscribe(eventType = ApplicationEventTypes.FileService_DeleteFile_Value, threadMode = ThreadMode.IO)
    public Single<ResponseMessage> onDeleteFile(final ApplicationEvent event) {
        return Single.fromCallable(new Callable<ResponseMessage>() {
            @Override
            public ResponseMessage call() throws Exception {
                try {
                    final JSONArray vals = (JSONArray) event.getPayload();

                    final String path = vals.getString(0);
                    final boolean useCache = vals.size() >= 2 ? vals.getBooleanValue(1) : false;

                    File file = resolveFile(useCache, path);
                    if (file.exists() && !file.delete()) {
                        return ResponseMessage.messageWithError("Cannot delete " + path);
                    }

                } catch (Exception ex) {
                    return ResponseMessage.messageWithError(ex.getMessage());
                }

                // Reached only when no earlier return fired, meaning the file was deleted or was
                // already absent.
                return ResponseMessage.messageWithSuccess();
            }
        });
    }
}
