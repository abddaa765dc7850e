package com.torrotix.devilfish.services.command;

import com.torrotix.command.Command;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.logfile.ILogFile;
import com.torrotix.commons.logfile.LogFileFactory;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.LogPathHelper;
import com.torrotix.commons.util.logging.MultiFileAppender;
import com.torrotix.devilfish.common.Handle;
import com.torrotix.devilfish.server.Service;
import com.torrotix.devilfish.services.var.VarService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.log4j.Logger;

/**
 * Responsible for managing the lifecycle of command objects.
 */
public class CommandService implements Service {

    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    private final static Logger log = Logger.getLogger(CommandService.class);
    /**
     * Caps the total number of POSTs in doPost, not the number of redirects followed. With 2, the
     * original request plus one redirect are sent.
     */
    private final static int MAX_REDIRECTS = 2;
    /**
     * Read from a system property and defaults to 3. The count excludes the first attempt, so the
     * default allows up to 4 uploads on timeouts.
     */
    private final static int MAX_TIMEOUT_RETRIES =
            Integer.getInteger("com.torrotix.devilfish.services.command.CommandService.httpTimeoutRetries", 3);
    /**
     * Seeded with the startup time in milliseconds and then incremented by one. Handle ids are
     * therefore distinct within this process and are unlikely to repeat those of an earlier run.
     */
    private final static AtomicLong nextHandleId = new AtomicLong(System.currentTimeMillis());

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    private final Map<CommandRequest, CommandExecutionThread> request2thread =
            new ConcurrentHashMap<CommandRequest, CommandExecutionThread>();
    /**
     * An entry is put by prepareForCommandCompletion and removed only when awaitCommandCompletion
     * sees completion. signalCompletion wakes waiters but leaves the entry in place.
     */
    private final Map<Handle, CommandCompleteNotifier> notifierMap =
            new ConcurrentHashMap<Handle, CommandCompleteNotifier>();
    /**
     * A plain registry. This class never writes to, closes or removes these streams on its own.
     */
    private final Map<Handle, OutputStream> handleToOutputStream =
            new ConcurrentHashMap<Handle, OutputStream>();
    
    /**
     * Lock objects for the files being written as part of serializing/persisting the result for
     * a given command request.  This is necessary because a key purpose of a result is to
     * receive the final state of a command if the server connection goes away.  The same command
     * could be serializing information back over several different connections, each with its own
     * thread.
     */
    private final Map<File, WeakReference<File>> filelockMap =
        Collections.synchronizedMap(new WeakHashMap<File, WeakReference<File>>());
    
    /**
     * Used only by doPost, so it must be set before any command with a log submission URL
     * completes.
     */
    private DefaultHttpClient httpClient;
    private VarService varService;
    
    //**********************************************************************************************
    // CONSTRUCTOR
    //**********************************************************************************************
    /**
     * Constructor
     */
    public CommandService() {
    }
    
    public CommandService(DefaultHttpClient httpClient) {
        setHttpClient(httpClient);
    }
    
    //**********************************************************************************************
    // ACCESSOR
    //**********************************************************************************************

    /**
     * {@inheritDoc}
     */
    public String getServiceName() {
        return CommandServiceConstants.SERVICE_NAME;
    }
    
    /**
     * @param httpClient http client used to upload log files.
     */
    public void setHttpClient(DefaultHttpClient httpClient) {
        this.httpClient = httpClient;
    }
    
    public DefaultHttpClient getHttpClient() {
        return httpClient;
    }
    
    //**********************************************************************************************
    // API
    //**********************************************************************************************
    /**
     * Prepares to wait for a command execution completion identifed by the specified handle.  It
     * is necessary to call prepareForCommandCompletion() to ensure no race conditions exist where
     * a particular command could complete and notify waiters BEFORE the caller has begun to wait.
     * @param handle handle of the command.  Must not be null.
     */
    public void prepareForCommandCompletion(Handle handle) {
        if (handle == null) {
            throw new NullPointerException("handle");
        }
        CommandCompleteNotifier notifier = new CommandCompleteNotifier();
        // Replaces any notifier already registered for this handle, so a second prepare call drops
        // waiters on the first one.
        notifierMap.put(handle, notifier);
    }
    
    /**
     * Cancels a call to prepareForCommandCompletion().
     * @param handle handle of the command.  Must not be null. 
     */
    public void cancelCommandCompletion(Handle handle) {
        // Releases waiters exactly as a real completion would, so they see COMPLETE.
        signalCompletion(handle);
    }
    
    /**
     * Awaits completion of the identified command, up to a specified maximum wait time.
     * It is possible for other threads to perform actions on the command such as aborting it.
     * @param handle handle of the command.
     * @param maxWaitMS identifies the maximum wait time, in milliseconds.
     * @return status based on comparison of the command completion and the wait time.
     * @throws InterruptedException if this thread's interrupted flag is set
     *      or becomes set
     */
    public CompletionStatus awaitCommandCompletion(Handle handle, long maxWaitMS) throws InterruptedException {
        CompletionStatus state = CompletionStatus.UNKNOWN;
        // UNKNOWN means the handle is null or was never prepared. NOT_COMPLETE means the wait
        // timed out.
        if (handle != null) {
            CommandCompleteNotifier notifier = notifierMap.get(handle);
            if (notifier != null) {
                state = CompletionStatus.NOT_COMPLETE;
                if (notifier.await(maxWaitMS)) {
                    notifierMap.remove(handle);
                    state = CompletionStatus.COMPLETE;
                }
            }
        }
        return state;
    }
    
    /**
     * Executes and waits for a command to complete.  When this method returns,
     * the command info has been persisted and the log files have been posted to the server.
     * @param info identifies information about the command.  Must not be null.
     */
    public void executeAndWait(CommandInfo info) {
        if (info == null) {
            throw new NullPointerException("CommandInfo is null");
        }
        Handle handle = info.getHandle();
        try {
            String ndc = String.valueOf(handle.getHandle());
            // The appender must exist before the thread starts so that the command's logging under
            // this NDC goes to its own file.
            MultiFileAppender.createAppenderForNdc(ndc);
            try {
                CommandRequest request = info.getCommandRequest();
                String threadName = "Command-" + handle.getHandle();
                CommandExecutionThread thread = newCommandExecutionThread(threadName, ndc, info);
                // The entry exists only while the thread runs, which is why abort reports commands
                // that have finished as no longer available.
                request2thread.put(request, thread);
                try {
                    thread.start();
                    try {
                        thread.join();
                    } catch (InterruptedException ignore) {
                        //  Current thread was interrupted, re-interrupt
                        Thread.currentThread().interrupt();    
                    }
                } finally {
                    request2thread.remove(request);
                }
            } finally {
                // Closed before persisting and posting so the log file is complete when it is
                // uploaded.
                MultiFileAppender.closeAppenderForNdc(ndc);
            }
            // Persisting happens before the upload so the result is on disk even if the upload
            // blocks or fails.
            persistCommandInfoForHandle(handle, info);
            postLogFilesToServer(info);
        } finally {
            // Done in a finally block so waiters are released even when execution, persisting or
            // posting throws.
            signalCompletion(handle);
        }
    }
    
    /**
     * Gets a receipt for the command request. This is the first step
     * to execution, after which we can commence sending a command.
     * @param request command request to be executed.  Must not be null.
     * @return receipt.
     * @throws IOException if the output and log files cannot be created
     */
    public CommandReceipt getReceiptForRequest(CommandRequest request) throws IOException {
        CommandReceipt result = null;
        if (request == null) {
            throw new NullPointerException("request is null");
        }
        
        // A new handle id is taken for every receipt, even when the same request is submitted
        // twice.
        Handle handle = new Handle(getNextHandleId(), getServiceName());
        result = new CommandReceipt(handle);
        
        String handleId = String.valueOf(handle.getHandle());
        File stdOutFile = LogPathHelper.getInstance().getStdOutFileForNdc(handleId);
        File parentDir = stdOutFile.getParentFile();
        FileUtils.assertDirectory(parentDir);
        // The output files are created empty up front so they exist before execution starts.
        // createNewFile leaves an existing file untouched.
        stdOutFile.createNewFile();
        result.setStdOutFile(stdOutFile.getCanonicalFile());
        
        // No stderr file is made when the two streams are combined, and the receipt's stderr file
        // then stays unset.
        if (!request.getCombineStdOutAndErr()) {
            File stdErrFile = LogPathHelper.getInstance().getStdErrFileForNdc(handleId);
            stdErrFile.createNewFile();
            result.setStdErrFile(stdErrFile.getCanonicalFile());
        }
        
        File logFile = LogPathHelper.getInstance().getLogFileForNdc(handleId);
        logFile.createNewFile();
        result.setLogFile(logFile.getCanonicalFile());
        return result;
    }
    
    // abort the current execution
    public void abort(CommandRequest request) {
        if (request != null) {
            CommandExecutionThread thread = request2thread.get(request);
            if (thread != null) {
                log.info("Aborting command " + request);
                log.info("Aborting thread " + thread);
                thread.abort();
                log.info("Thread aborted " + thread);
            } else {
                log.info("Command no longer available to abort: " + request);
            }
        }
    }

    /**
     * Sets an OutputStream to be associated with a handle
     * @param handle handle identifying the command.  Must not be null.
     * @param out OutputStream for the identified channel
     */
    public void setOutputStreamForHandle(Handle handle, OutputStream out) {
        handleToOutputStream.put(handle, out);
    }
    
    /**
     * Gets an OutputStream associated with a handle
     * @param handle handle identifying the command.  Must not be null.
     * @return OutputStream for the identified command
     */
    public OutputStream getOutputStreamForHandle(Handle handle) {
        return handleToOutputStream.get(handle);
    }
    
    /**
     * Removes an OutputStream associated with a handle
     * @param handle handle identifying the command.  Must not be null.
     * @return OutputStream for the identified command
     */
    public OutputStream removeOutputStreamForHandle(Handle handle) {
        return handleToOutputStream.remove(handle);
    }
    
    /**
     * Gets the persisted command info for a handle.
     * @param handle handle for the command.
     * @return command info, or null if not found
     */
    public CommandInfo getSerializedCommandInfoForHandle(Handle handle) {
        CommandInfo result = null;
        File file = getSerializedResultFile(handle);
        if (file != null) {
            if (handle != null) {
                try {
                    // This shares its lock with persistCommandInfoForHandle, so a read in this
                    // process never sees a half-written result file.
                    synchronized (getLockForFile(file)) {
                        if (log.isDebugEnabled()) {
                            String path = file.getAbsolutePath();
                            log.debug("Loading CommandInfo from " + path);
                            if (file.isFile()) {
                                log.debug("File " + path + " size: " + file.length());
                            } else {
                                log.debug("File " + path + " does not exist");
                            }
                        }
                        ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
                        try {
                            result = (CommandInfo) in.readObject();
                        } finally {
                            in.close();
                        }
                    }
                } catch (Throwable t) {
                    // Any failure, including a missing file or a class mismatch, is logged and
                    // reported as a null result.
                    log.error("Error recovering CommandInfo from file "
                            + file.getAbsolutePath() + " for handle:\n" + handle, t);
                }
            }
        }
        return result;
    }
    
    /**
     * Does nothing when the handle, the result or the storage path is null. Errors are logged, not
     * thrown, so callers cannot tell whether the write happened.
     */
    public void persistCommandInfoForHandle(Handle handle, CommandInfo result) {
        File file = getSerializedResultFile(handle);
        if (file != null) {
            if (handle != null) {
                if (result != null) {
                    try {
                        if (log.isDebugEnabled()) {
                            log.debug("Persisting CommandInfo to " + file.getAbsolutePath());
                        }
                        synchronized (getLockForFile(file)) {
                            File parent = file.getAbsoluteFile().getParentFile();
                            if (parent != null) {
                                // The storage directory may not exist yet for a handle that never
                                // wrote logs.
                                IO.mkdirs(parent);
                            }
                            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
                            try {
                                out.writeObject(result);
                            } finally {
                                out.close();
                            }
                        }
                    } catch (Throwable t) {
                        log.error("Error persisting CommandInfo to "
                                + file.getAbsolutePath()
                                + " for handle:\n" + handle, t);
                    }
                }
            }
        }
    }
    
    /**
     * @param handle handle for the command.  May be null, or the handle for a command that
     *          has finished execution.
     * @return persisted file path for storage of the command state, or null for various reasons.
     */
    public File getStoragePathForHandle(Handle handle) {
        File result = null;
        if (handle != null) {
            String id = String.valueOf(handle.getHandle());
            String filePath = LogPathHelper.getInstance().getResolvedLogPathForNdc(id);
            log.debug("Storage path of handle is " + filePath);
            if (filePath != null) {
                result = new File(filePath);
                // Every lookup, including reads and writes of the result file, also sets the
                // path's modification time to now.
                result.setLastModified(System.currentTimeMillis());
            }
        }
        return result;
    }
    
    public InputStream getFile(File file) throws FileNotFoundException, IOException  {
        InputStream result = null;
        log.debug("Getting file: " + file.getPath());
        // The path is resolved through the VarService before it is opened. The caller owns the
        // returned stream and must close it.
        String translatedPath = getVarService().resolve(file.getPath());
        log.debug("Getting (resolved) file: " + new File(translatedPath).getAbsolutePath());
        file = new File(translatedPath);
        FileInputStream fin = new FileInputStream(file);
        result = new BufferedInputStream(fin);
        return result;
    }

    //**********************************************************************************************
    // PROTECTED
    //**********************************************************************************************
    /**
     * Sends a POST to the server containing the files in a CommandInfo.
     * @param commandInfo information for the command.  Must not be null.
     */
    protected void postLogFilesToServer(CommandInfo commandInfo) {
        if (commandInfo == null) {
            throw new NullPointerException();
        }
        String url = getLogSubmissionUrl(commandInfo);
        if (url != null) {
            List<FormBodyPart> parts = getPartsToUpload(commandInfo);
            // If every file was empty or missing, no request is sent at all.
            if (parts.size() > 0) {
                Command command = commandInfo.getCommandRequest().getCommand();
                String name = command.getAuthTokenHeaderName();
                String value = command.getAuthToken();
                // A missing token fails here, before any network request is made.
                if (name == null) {
                    throw new NullPointerException("auth token header");
                }
                if (value == null) {
                    throw new NullPointerException("auth token");
                }
                Header authHeader = new BasicHeader(name, value);
                
                int trial = 0;
                while (true) {
                    try {
                        // post + redirect
                        doPost(url, parts, authHeader);
                        break;
                    } catch (InterruptedIOException e) {
                        // Only InterruptedIOException, which covers timeouts, leads to a retry.
                        // Other I/O errors are logged inside doPost and are not retried.
                        if (trial >= MAX_TIMEOUT_RETRIES) {
                            log.error("Unable to upload logs to server at " + url + " : " + e, e);
                            break;
                        } else {
                            ++trial;
                        }
                    }
                }
            }
        }
    }
    
    private void doPost(String url, List<FormBodyPart> parts, Header authHeader)
            throws InterruptedIOException {
        try {
            boolean ok = false;
            // integer limit on redirects is safe against infinite recursion
            int redirect = 0;
            // Each pass sends one POST. A redirect replaces url, and the next pass resends the
            // same parts to the new location.
            while (!ok && redirect < MAX_REDIRECTS) {
                HttpPost post = new HttpPost(url);
                try {
                    post.addHeader(authHeader);
                    
                    // automatic redirects are shut off; redirects are followed here instead
                    BasicHttpParams params = new BasicHttpParams();
                    params.setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
                    post.setParams(params);
                    
                    // A new entity is built for each attempt, and null parts are skipped.
                    MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                    for (FormBodyPart part : parts) {
                        if (part != null) {
                            entity.addPart(part);
                        }
                    }
                    post.setEntity(entity);
                    
                    HttpResponse response = httpClient.execute(post);
                    int status = response.getStatusLine().getStatusCode();
                    // Any 2xx status counts as success. Anything else is either followed as a
                    // redirect or raised as an IOException.
                    ok = (status >= 200 && status < 300);
                    if (!ok) {
                        if (isRedirect(post, response)) {
                            url = getRedirectUrl(post, response);
                        } else {
                            String message = response.getStatusLine().getReasonPhrase();
                            if (message != null) {
                                message = message + "(" + status + ")";
                            } else {
                                message = "Post failed with status " + status;
                            }
                            // Caught below and only logged, so a server rejection does not reach
                            // the caller.
                            throw new IOException(message);
                        }
                    }
                } finally {
                    // Released even after an exception so the client's connection is returned to
                    // it.
                    post.releaseConnection();
                }
                redirect++;
            }
            if (!ok) {
                throw new IOException("Too many redirects: " + redirect);
            }
            if (log.isDebugEnabled()) {
                log.debug("Logs posted successfully");
            }
        } catch (InterruptedIOException e) {
            // rethrow to trigger retry
            throw e;
        } catch (IOException e) {
            // The URL logged here is the last one tried, which may be a redirect target.
            log.error("Unable to upload logs: " + url + ": " + e, e);
        }
    }
    
    private boolean isRedirect(HttpPost post, HttpResponse response) {
        int status = response.getStatusLine().getStatusCode();
        String location = getRedirectUrl(post, response);
        // Only 301, 302 and 307 with a Location header count as redirects. Other 3xx statuses are
        // treated as failures.
        return location != null && (status == 301 || status == 302 || status == 307);
    }

    private String getRedirectUrl(HttpPost post, HttpResponse response) {
        String result = null;
        // The Location value is used exactly as given, so it is expected to be an absolute URL.
        Header location = response.getFirstHeader("Location");
        if (location != null) {
            result = location.getValue();
        }
        return result;
    }
    
    protected List<FormBodyPart> getPartsToUpload(CommandInfo commandInfo) {
        List<FormBodyPart> parts = new ArrayList<FormBodyPart>();
        CommandResult result = commandInfo.getResult();
        if (result != null) {
            // The parts are added in this order: zipped log, stdout lines file, receipt log.
            addPartForFile(result.getZippedLogFile(), parts);
            File stdoutFile = commandInfo.getResult().getStdOutFile();
            if (stdoutFile != null && stdoutFile.exists()) {
                // The lines file sits next to stdout, for example /logs/out.txt becomes
                // /logs/out.txt.lines. It is added only when stdout itself exists.
                addPartForFile(getStdoutLinesFile(stdoutFile), parts);
            }
        }
        
        CommandReceipt receipt = commandInfo.getReceipt();
        if (receipt != null) {
            addPartForFile(receipt.getLogFile(), parts);
        }
        
        return parts;
    }
    
    protected void addPartForFile(File file, List<FormBodyPart> partList) {
        if (file != null) {
            try {
                ILogFile logFile = LogFileFactory.getInstance(file);
                try {
                    // Ignore empty files
                    log.debug(logFile.getClass() + " of " + file + " is empty: " + logFile.isEmpty());
                    // Empty files are left out, so an upload may contain fewer parts than files.
                    if (!logFile.isEmpty()) {
                        FormBodyPart part = createPart(file);
                        
                        if (part != null) {
                            if (log.isDebugEnabled()) {
                                log.debug("Adding file to be uploaded: " + file.getAbsolutePath());
                            }
                            partList.add(part);
                        }
                    } else if (log.isDebugEnabled()) {
                        log.debug("Skipping upload of empty file: " + file.getAbsolutePath());
                    }
                } finally {
                    logFile.close();
                }
            } catch (Exception e) {
                // A file that cannot be opened is logged and omitted rather than failing the whole
                // upload.
                log.error("Error adding file to be uploaded: " + file, e);
            }
        }
    }

    protected File getStdoutLinesFile(File stdoutFile) {
        StringBuilder file = new StringBuilder();
        file.append(stdoutFile.getParent());
        file.append(File.separator);
        file.append(stdoutFile.getName());
        file.append(".lines");
        return new File(file.toString());
    }
    
    protected FormBodyPart createPart(File file) {
        FormBodyPart result = null;
        // Anything that is not an existing regular file gives null, and callers skip that part.
        if (file != null && file.isFile()) {
            result = new FormBodyPart(file.getName(), new FileBody(file));
        }
        return result;
    }
    
    protected String getLogSubmissionUrl(CommandInfo commandInfo) {
        String result = null;
        CommandRequest commandRequest = commandInfo.getCommandRequest();
        Command command = commandRequest.getCommand();
        URL logSubmissionUrl = command.getLogSubmissionUrl();
        if (logSubmissionUrl != null) {
            result = logSubmissionUrl.toString();
        }
        return result;
    }
    
    private File getSerializedResultFile(Handle handle) {
        File result = null;
        if (handle != null) {
            File filePath = getStoragePathForHandle(handle);
            if (filePath != null) {
                // The result file lives inside the handle's storage directory under a fixed name.
                result = new File(filePath, "result.ser");
            }
        }
        return result;
    }

    private long getNextHandleId() {
        return nextHandleId.getAndIncrement();
    }

    protected Object getLockForFile(File file) throws IOException {
        // The path is canonicalized so that different spellings of the same path get one lock.
        File canonicalFile = file.getCanonicalFile();
        Object lock;
        // The lookup and insert happen under the map's monitor so two threads cannot create
        // separate locks for the same file. The lock is the map's own key, so that its entry
        // stays as long as any thread holds the lock.
        synchronized (filelockMap) {
            WeakReference<File> reference = filelockMap.get(canonicalFile);
            lock = (reference == null) ? null : reference.get();
            if (lock == null) {
                lock = canonicalFile;
                filelockMap.put(canonicalFile, new WeakReference<File>(canonicalFile));
            }
        }
        return lock;
    }
    
    protected void setVarService(VarService varService) {
        this.varService = varService;
    }
    
    protected VarService getVarService() {
        if (varService == null) {
            // Falls back to the shared VarService instance when none was injected.
            setVarService(VarService.getInstance());
        }
        return varService;
    }

    protected void signalCompletion(Handle handle) {
        if (handle == null) {
            throw new NullPointerException("handle");
        }
        // The notifier is not removed here, so a later await on the same handle also returns
        // COMPLETE.
        CommandCompleteNotifier notifier = notifierMap.get(handle);
        if (notifier != null) {
            notifier.complete();
        }
    }
    
    /**
     * Allocates a new CommandExecutionThread.  For unit testing purposes, this method may be
     * overridden so that alternative CommandExecutionThread objects may be tested.
     * @param threadName thread name.  Should not be null.
     * @param ndc NDC.  Should not be null.
     * @param info information about the command to be executed.  Should not be null.
     * @return new CommandExecutionThread instance.  Never null.
     */
    protected CommandExecutionThread newCommandExecutionThread(
            String threadName,
            String ndc,
            CommandInfo info) {
        return new CommandExecutionThread(threadName, ndc, info);
    }
}
