/*
 * Runs SCP file transfers over an SSH exec channel: buildCommand forms the remote scp command,
 * startExecution opens the channel with it, and download or upload then drive the SCP control
 * protocol as a step-numbered state machine. Incoming channel data reaches onData, which writes
 * file bytes straight to the local output while a download is mid-file and otherwise queues
 * control bytes in scpBuffer for readResponse and checkError to parse. transferMode (0 idle, 1
 * download, 2 upload) and step persist between calls, so in async mode each run() call advances
 * one step, while in sync mode the methods loop until the channel closes. Upload first builds a
 * queue of files and directory markers, then sends them one at a time.
 */
package SyriVex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;
import java.util.Vector;

class ScpTransfer extends ChannelHandler {

    private String command;

    /**
     * Overwrites files on the local system.
     */
    private boolean overwrite;

    /**
     * When true, SCP copies recursively subfolders and files from the source directory.
     */
    private boolean recursive;

    /**
     * When true, a recursive or wildcard download goes on after the server reports an error for a file.
     */
    
    private boolean continueOnError;

    /**
     * When true, SCP saves modification and access time stamps.
     */
    private boolean preserveTimes;

    /**
     * True only when download opened its own FileOutputStream; step 5 and the closed-channel path
     * close fileOutput only then, leaving a caller-supplied outputStream open.
     */
    private boolean fileOpened;

    /**
     * While true during a download, onData writes incoming bytes to fileOutput instead of
     * scpBuffer; it turns false once fileSize bytes have arrived or a write fails, which lets step
     * 4 finish.
     */
    private boolean writing;

    /**
     * Divided by 20 to get how many packet-processing rounds upload runs after each file header;
     * the default 20 gives one round, 60 would give three.
     */
    private int windowSize;

    /**
     * Seconds, taken from a received T line or from the local file's time; getModTime formats it
     * and applyFileTime writes it back as milliseconds.
     */
    private int modTime;

    private int accessTime;

    /**
     * Expected byte count of the current file, from its C line or its upload entry; -1 while none
     * is known.
     */
    private long fileSize;

    private long bytesTransferred;

    private String remotePath;

    private String remoteFile;

    private String localPath;

    private String fileMode;

    private String dirMode;

    private String localFilePath;

    private String remoteName;

    private String remoteFileName;

    /**
     * Last control line read during a download; kept across calls so a later step can resume on
     * it.
     */
    private String responseLine;

    private OutputStream outputStream;

    private InputStream inputStream;

    private OutputStream fileOutput;

    /**
     * Holds channel data that is not file content; readResponse and checkError consume it from the
     * front.
     */
    private PacketBuffer scpBuffer;

    /**
     * Remote directory names currently entered during a download, pushed on D lines and popped on
     * E lines, and appended after localPath or the remote parent to form nested paths.
     */
    private Vector pathStack;

    /**
     * Upload queue of files and directory markers, processed from index 0; null when no upload is
     * set up, which is how upload knows to build it.
     */
    private Vector pendingFiles;

    /**
     * A single zero byte, which SCP uses as a positive acknowledgement and as the signal for the
     * other side to go on.
     */
    private static final byte[] NULL_BYTES = {
        (byte) 0
    };

    private static char fileSeparator;


    public ScpTransfer(String operationId)
    {
        super(operationId);
        // Recursion, time preservation and overwrite start off and continueOnError starts on; the
        // modes 0600 and 0700 are what upload puts into C and D header lines.
        overwrite = false;
        recursive = false;
        continueOnError = true;
        preserveTimes = false;
        fileOpened = false;
        writing = false;
        windowSize = 20;
        modTime = 0;
        accessTime = 0;
        fileSize = -1L;
        bytesTransferred = 0L;
        command = "";
        remotePath = "";
        remoteFile = "";
        localPath = "";
        fileMode = "0600";
        dirMode = "0700";
        localFilePath = "";
        remoteName = "";
        remoteFileName = "";
        responseLine = "";
        outputStream = null;
        inputStream = null;
        fileOutput = null;
        scpBuffer = new PacketBuffer();
        pathStack = new Vector();
        pendingFiles = null;
    }

    public void setRecursive(boolean flag)
    {
        recursive = flag;
    }

    public void setContinueOnError(boolean flag)
    {
        continueOnError = flag;
    }

    public void setPreserveTimes(boolean flag)
    {
        preserveTimes = flag;
    }

    public void setWindowSize(int size)
    {
        windowSize = size;
    }

    public void setDirMode(String mode)
    {
        dirMode = mode;
    }

    public void setRemotePath(String path)
    {
        remotePath = path;
    }

    public void setRemoteFile(String file)
    {
        remoteFile = file;
    }

    public void setLocalPath(String path)
    {
        localPath = path;
    }

    public void setOverwrite(boolean flag)
    {
        overwrite = flag;
    }

    public void setInputStream(InputStream stream)
    {
        inputStream = stream;
    }

    public void setOutputStream(OutputStream stream)
    {
        outputStream = stream;
    }

    public void setFileMode(String mode)
    {
        fileMode = mode;
    }

    public boolean getRecursive()
    {
        return recursive;
    }

    public boolean getContinueOnError()
    {
        return continueOnError;
    }

    public boolean getPreserveTimes()
    {
        return preserveTimes;
    }

    public int getWindowSize()
    {
        return windowSize;
    }

    public String getCommand()
    {
        return command;
    }

    /**
     * Returns the stored seconds as a "MM/dd/yyyy HH:mm:ss" string.
     */
    public String getModTime()
    {
        return formatTime(modTime);
    }

    public String getAccessTime()
    {
        return formatTime(accessTime);
    }

    public String getRemotePath()
    {
        return remotePath;
    }

    public String getRemoteFile()
    {
        return remoteFile;
    }

    public String getLocalPath()
    {
        return localPath;
    }

    public String getDirMode()
    {
        return dirMode;
    }

    public OutputStream getOutputStream()
    {
        return outputStream;
    }

    public InputStream getInputStream()
    {
        return inputStream;
    }

    /**
     * toClient selects -f, the remote source side used for downloads, otherwise -t for uploads; p
     * and r follow the preserveTimes and recursive flags. For an upload of a local wildcard or
     * directory the target becomes the remote parent directory. Example: remotePath "/up",
     * remoteFile "x", recursive, and a directory as localPath give "scp -tr /up/".
     */
    public void buildCommand(boolean toClient)
    {
        String target = joinPath(remotePath, '/') + remoteFile;

        String options = (toClient ? "-f" : "-t") + (preserveTimes ? "p" : "") + (recursive ? "r " : " ");

        if (!toClient && inputStream == null && (hasWildcard(localPath) || new File(localPath).isDirectory()))
            target = joinPath(parentPath(target), '/');

        command = "scp " + options + quoteIfNeeded(target);
    }

    @Override
    public void reset()
    {
        // Restores the constructor defaults for settings and per-file state and starts with a
        // fresh buffer and path stack.
        overwrite = false;
        recursive = false;
        continueOnError = true;
        preserveTimes = false;
        fileOpened = false;
        writing = false;
        windowSize = 20;
        modTime = 0;
        accessTime = 0;
        fileSize = -1L;
        bytesTransferred = 0L;
        command = "";
        remotePath = "";
        remoteFile = "";
        localPath = "";
        localFilePath = "";
        remoteName = "";
        remoteFileName = "";
        responseLine = "";
        fileMode = "0600";
        dirMode = "0700";
        outputStream = null;
        inputStream = null;
        fileOutput = null;
        scpBuffer = new PacketBuffer();
        pathStack = new Vector();
    }

    @Override
    public void copyFrom(ChannelHandler xfr)
    {
        // Copies settings, streams and the built command, but not per-file progress such as step,
        // sizes or the path stack.
        overwrite = ((ScpTransfer)xfr).overwrite;
        recursive = ((ScpTransfer)xfr).recursive;
        continueOnError = ((ScpTransfer)xfr).continueOnError;
        preserveTimes = ((ScpTransfer)xfr).preserveTimes;
        windowSize = ((ScpTransfer)xfr).windowSize;
        command = ((ScpTransfer)xfr).command;
        remotePath = ((ScpTransfer)xfr).remotePath;
        remoteFile = ((ScpTransfer)xfr).remoteFile;
        localPath = ((ScpTransfer)xfr).localPath;
        dirMode = ((ScpTransfer)xfr).dirMode;
        fileMode = ((ScpTransfer)xfr).fileMode;
        outputStream = ((ScpTransfer)xfr).outputStream;
        inputStream = ((ScpTransfer)xfr).inputStream;
        fileOutput = ((ScpTransfer)xfr).fileOutput;
    }

    @Override
    public void run()
    {
        // Async driver: each call advances the active transfer by one step, since download and
        // upload leave their loops after one pass when asyncMode is set; it does nothing in sync
        // mode or while idle.
        if (!asyncMode)
            return;
        if (transferMode == 1)
            download();
        else
        if (transferMode == 2)
            upload();
    }

    @Override
    public void startExecution(SshConnection connection)
    {
        // The exec channel is opened with getCommand, so buildCommand must run first; the command
        // is empty until then.
        super.startExecution(connection);
        session.log("SCP command: " + getCommand());
        connection.openChannel(this, "exec", getCommand());
    }

    public String download() {
        // Returns the operation id. In sync mode it loops until the channel closes and then throws
        // any recorded error; in async mode it does one step per call and reports the result by
        // event once the channel has closed.
        String downloadTarget = joinPath(remotePath, '/') + remoteFile;
        // Recursive or wildcard downloads may bring many files, so per-file errors are reported
        // and skipped instead of thrown.
        boolean transferMultiple = recursive || hasWildcard(downloadTarget);

        // First call only: clears the path stack and the error, marks download mode and sends the
        // zero byte that tells the remote scp source to start.
        if (transferMode == 0) {
            pathStack.clear();
            transferMode = 1;
            lastError = null;
            if (asyncMode)
                operationId = session.newOperationId();
            send(NULL_BYTES);
        }

        while ((session == null || session.isConnected())) {
            if (isChannelClosed() || session.isBlocked())
                break;
            // An error recorded earlier, including one set by onData, closes the channel and pumps
            // packets until the close completes before leaving the loop.
            if (lastError != null) {
                closeChannel();
                while (!isChannelClosed())
                    session.processPackets();
                break;
            }

            try {
                switch (step) {
                    case 0:
                        // Step 0 clears per-file state before the next control line is read.
                        fileOpened = false;
                        writing = false;
                        fileSize = -1L;
                        bytesTransferred = 0L;
                        localFilePath = "";
                        remoteName = "";
                        remoteFileName = "";
                        responseLine = "";
                        step = 1;
                        break;

                    case 1:
                        try {
                            responseLine = readResponse(false);
                        } catch (ApiException ae) {
                            // A status-1 line in a multi-file transfer is reported and the
                            // transfer goes on; responseLine stays empty, so the break below keeps
                            // the state at step 1 to read again.
                            if (continueOnError && transferMultiple && ae.getCode() == 1104) {
                                if (session != null)
                                    session.fireError(operationId, ae.getCode(), ae.getMessage());
                            } else {
                                throw new ApiException(ae.getCode(), ae.getMessage());
                            }
                        }

                        if (PlatformUtil.isNullOrEmpty(responseLine))
                            break;

                        // Once the channel has closed, one single pass drains any remaining
                        // status, and the line just read is left unprocessed; the loop then ends
                        // on the closed channel.
                        if (isChannelClosed()){
                            try {
                                readResponse(true);
                                break;
                            } catch (ApiException ae) {
                                if (continueOnError && transferMultiple && ae.getCode() == 1104) {
                                    session.fireError(operationId, ae.getCode(), ae.getMessage());
                                    break;
                                }
                                throw new ApiException(ae.getCode(), ae.getMessage());
                            }
                        }

                        step = 2;
                        // fall through

                    case 2:

                        // A T line carries modification seconds, microseconds, access seconds and
                        // microseconds. Tokens fill modTime first, then accessTime while it is
                        // still 0. Example "T100 0 200 0": modTime becomes 100, "0" sets
                        // accessTime to 0, "200" sets it to 200, and the last token stops the
                        // loop.
                        if (responseLine.startsWith("T")) {

                               StringTokenizer st = new StringTokenizer(responseLine.substring(1), " ", false);

                               modTime = 0;

                                accessTime = 0;

                               while (st.hasMoreTokens()) {

                                   String token = st.nextToken();

                                   if (token.trim().length() == 0) continue;

                                   try{

                                       if (modTime == 0){

                                           modTime = Integer.parseInt(token);

                                       } else {

                                           if(accessTime != 0) break;

                                           accessTime = Integer.parseInt(token);

                                       }

                                    } catch (Exception e) {}

                               }

                            send(NULL_BYTES);

                            step = 0;
                            break;
                        }

                        if (responseLine.startsWith("E")) {

                            // E ends the innermost directory; the end event uses paths that still
                            // include it, and only then is it popped.
                            remoteFileName = joinPath(parentPath(downloadTarget), pathStack, '/');
                            localFilePath = joinPath(localPath, pathStack, fileSeparator);

                            session.fireEndTransfer(operationId, 1, localFilePath, "", remoteFileName);

                            pathStack.removeElementAt(pathStack.size() - 1);

                            send(NULL_BYTES);

                            step = 0;
                            break;

                        } else {

                            // D and C lines share the form mode, size, name. Example "C0644 1234
                            // a.txt" gives mode "0644", size 1234 and name "a.txt"; the name is
                            // everything after the second space, so it may contain spaces.
                            String line = responseLine.trim();
                            int space = line.indexOf(' ');
                            String mode = line.substring(1, space);
                            String rest = line.substring(space + 1);
                            space = rest.indexOf(' ');
                            long size = Long.parseLong(rest.substring(0, space), 10);
                            String name = rest.substring(space + 1);

                            // Rejecting empty, ".", ".." and names containing a separator keeps
                            // each received name to a single path segment under localPath.
                            if (!isValidEntryName(name)) {
                                throw new ApiException(1103, "SCP protocol error. Invalid file name: " + name);
                            }

                            if (responseLine.startsWith("D")) {

                                pathStack.add(name);

                                remoteFileName = joinPath(parentPath(downloadTarget), pathStack, '/');
                                localFilePath = joinPath(localPath, pathStack, fileSeparator);

                                dirMode = mode;

                                String[] modes = {dirMode};

                                session.fireStartTransfer(operationId, 1, localFilePath, "", remoteFileName, modes);

                                // mkdirs also creates missing parents; its result is not checked.
                                new File(localFilePath).mkdirs();

                                send(NULL_BYTES);

                                step = 0;
                                break;

                            } else if (responseLine.startsWith("C")) {

                                remoteFileName = joinPath(parentPath(downloadTarget), pathStack, '/');

                                remoteName = name;

                                    // A single-file download writes to localPath itself unless
                                    // that is an existing directory. Multi-file downloads and the
                                    // directory case append the stack path and the remote name:
                                    // localPath "out", stack ["sub"] and name "a.txt" give
                                    // "out/sub/a.txt" with '/' as separator.
                                    boolean isDirectory = false;
                                    if (!transferMultiple) {
                                        localFilePath = localPath;
                                        isDirectory = new File(localFilePath).isDirectory();
                                    }

                                    if (transferMultiple || isDirectory)
                                    localFilePath = joinPath(localPath, pathStack, fileSeparator) + remoteName;

                                String[] modes = {mode};

                                session.fireStartTransfer(operationId, 1, localFilePath, remoteName, remoteFileName, modes);

                                fileSize = size;

                                    fileMode = mode;

                                } else {

                                    // Any other leading character is a protocol error.
                                    throw new ApiException(1103, "SCP protocol error. " + responseLine.substring(1));

                            }

                        }

                            // If the session is blocked, step stays 2 and the same responseLine is
                            // handled again on the next pass.
                            if (session.isBlocked()) break;

                            step = 3;

                            // fall through

                        case 3:

                            // With a caller-supplied stream the data goes there, and the
                            // existing-file and overwrite checks are skipped.
                            fileOutput = outputStream;
                            if (fileOutput == null) {
                                File file = new File(localFilePath);
                                if (!overwrite && file.exists()) {
                                    String message = "Cannot download file: LocalFile exists and Overwrite is set to false.";
                                    // In multi-file mode a refused file is reported, refused to
                                    // the remote side with a status-1 line, and the loop returns
                                    // to step 0 for the next header.
                                    if (transferMultiple) {
                                        session.fireError(operationId, 1102, message);
                                        sendError(message);
                                        step = 0;
                                        break;
                                    } else {
                                        throw new ApiException(1102, message);
                                    }
                                }

                                try {
                                    // Opens in append mode when overwrite is off. In that case the
                                    // check above has already ensured the file does not exist, so
                                    // this creates it, while with overwrite on an existing file is
                                    // truncated.
                                    fileOutput = new FileOutputStream(localFilePath, !overwrite);
                                } catch (IOException ioexception) {
                                    String message = "Cannot create file: " + ApiException.describe(ioexception);
                                    if (transferMultiple) {
                                        session.fireError(operationId, 306, message);
                                        sendError(message);
                                        step = 0;
                                        break;
                                    } else {
                                        throw new ApiException(306, message);
                                    }
                                }

                                fileOpened = true;
                            }
                            // writing must be set before the acknowledgement, because the remote
                            // starts sending file bytes after it and onData routes them by this
                            // flag.
                            writing = true;
                            send(NULL_BYTES);

                            step = 4;

                            // fall through

                        case 4:

                            // Pumps packets so onData can receive file data; step 4 repeats until
                            // writing turns false or an error is recorded.
                            session.processPackets();

                            if (!session.isConnected()) {
                                throw new ApiException(1001, "Encountered error while waiting for packet: server disconnected.");
                            }

                            if (writing && lastError == null) {
                                break;
                            }

                            // Acknowledges the completed file before reporting its end.
                            send(NULL_BYTES);

                            session.fireEndTransfer(operationId, 1, localFilePath, remoteName, remoteFileName);

                            step = 5;

                            break;
                    }
                } catch (Exception e1) {
                    // Any failure is recorded and sent to step 5 for cleanup; the next loop pass
                    // then sees lastError and closes the channel.
                    if (e1 instanceof ApiException)
                        lastError = (ApiException)e1;
                    else
                        lastError = new ApiException(e1);
                    session.fireError(operationId, lastError.getCode(), lastError.getMessage());
                    step = 5;
                }

                if (step == 5) {

                    // Held because onData writes to fileOutput under the same lock.
                    synchronized (lock) {

                        if (fileOutput != null) {
                        try {
                                fileOutput.flush();
                            } catch(IOException ioe) {
                                // A flush failure becomes the error only if none was recorded
                                // before.
                                if (lastError == null)
                                    lastError = new ApiException(304, "Cannot write LocalFile: " + ApiException.describe(ioe));
                            }

                            if (fileOpened)
                            try {
                                fileOutput.close();
                            } catch(IOException ioe) {}

                            fileOutput = null;
                        }
                    }

                    // Sets the local file's modification time from the T line when preserveTimes
                    // is on; otherwise nothing is changed.
                    applyFileTime(localFilePath, false);

                    step = 0;
                }

                if (asyncMode)
                    break;

            }
        boolean reportByEvents = asyncMode;
        ApiException exception = lastError;
        // Final reporting happens only once the channel is closed; an async call that returns
        // earlier just hands back the operation id.
        if (isChannelClosed()){

            if (outputStream != null && session != null) {
                // The caller's outputStream is closed only when the session asks for streams to be
                // closed.
                if (session.shouldCloseStreams()) {
                    try{
                        outputStream.close();
                    } catch(IOException ioe){}
                }
            }

            // A file still open here was cut off by the channel's close before step 5.
            if (fileOpened && fileOutput != null) {
                try {
                    fileOutput.close();
                } catch(IOException ioe) {}
                fileOutput = null;
            }

            transferMode = 0;

            if (reportByEvents) {
                int errorCode = exception != null ? exception.getCode() : 0;
                String errorMessage = exception != null ? exception.getMessage() : "";

                session.fireDownloadResult(operationId, errorCode, errorMessage, localPath, remoteFile, remotePath);
            }
            cleanup();
        }

        // Sync callers get the error thrown; async callers learn of it through the download-result
        // event.
        if (!reportByEvents && exception != null)
            throw exception;
        else
            return operationId;
    }

    public String upload() {
        // Builds the queue on the first call, then sends entries one at a time; as in download,
        // sync mode loops until done and throws the recorded error, and async mode does one step
        // per call.
        if (pendingFiles == null) {
            String uploadTarget = joinPath(remotePath, '/') + remoteFile;
            boolean transferMultiple = false;
            transferMode = 2;
            lastError = null;

            if (asyncMode) {
                operationId = session.newOperationId();
            }

            pendingFiles = new Vector();

            // A caller-supplied stream is sent as one file named after the last segment of the
            // remote target, with its size taken from available(). With preserveTimes on, the
            // empty name matches no existing file, so the current time is used.
            if (inputStream != null) {
                UploadItem uploadEntry = new UploadItem();
                uploadEntry.stream = inputStream;

                try {
                    uploadEntry.size = inputStream.available();
                } catch(IOException ioe) {}

                applyFileTime("", true);

                uploadEntry.localPath = "";
                uploadEntry.remoteName = baseName(uploadTarget);
                uploadEntry.remoteDir = parentPath(uploadTarget);
                uploadEntry.closeStream = session.shouldCloseStreams();

                pendingFiles.add(uploadEntry);
            } else {
                String localDir = "";
                String searchPattern = "*";

                if (hasWildcard(localPath)) {
                    transferMultiple = true;
                    localDir = parentPath(localPath);
                    searchPattern = baseName(localPath);
                } else if (new File(localPath).isDirectory()) {
                    transferMultiple = true;
                    localDir = localPath;
                }

                if (transferMultiple) {
                    uploadDirectory(searchPattern, localDir, parentPath(uploadTarget));
                } else {
                    uploadFile(localPath, uploadTarget);
                }
            }
        }

        while (pendingFiles.size() != 0) {
            if (session.isBlocked()) break;

            // Each pass handles the head of the queue; an entry is removed only at step 5.
            UploadItem currentEntry = (UploadItem) pendingFiles.get(0);

            try {
                // Once an error is recorded, every remaining entry rethrows it and goes straight
                // to step 5, so the queue drains with streams closed as configured, and the
                // channel closes when it is empty.
                if (lastError != null) throw lastError;

                switch (step) {
                    case 0:
                        fileSize = currentEntry.size;
                        bytesTransferred = 0L;

                        step = 1;
                        break;

                    case 1:
                        // Directory markers send a D line (mode, size 0, name) on entry or an E
                        // line on exit, read no acknowledgement, and finish at once.
                        if (currentEntry.directoryName.length() > 0) {
                            String markerLine;

                            if (currentEntry.directoryStart) {
                                String[] dirModes = {
                                        dirMode
                                };

                                session.fireStartTransfer(operationId, 0, currentEntry.localPath, "", currentEntry.remoteName, dirModes);

                                markerLine = "D" + dirModes[0] + " 0 " + currentEntry.directoryName + "\n";

                                send(StringUtils.toBytes(markerLine));
                            } else {
                                markerLine = "E\n";

                                send(StringUtils.toBytes(markerLine));

                                session.fireEndTransfer(operationId, 0, currentEntry.localPath, "", currentEntry.remoteName);
                            }

                            step = 5;
                            break;
                        }
                        applyFileTime(currentEntry.localPath, true);
                        String fileModes[] = {
                                fileMode
                        };
                        session.fireStartTransfer(operationId, 0, currentEntry.localPath, currentEntry.remoteName, currentEntry.remoteDir, fileModes);
                        // The T line gives both times in seconds with zero microseconds, e.g.
                        // "T100 0 100 0"; an empty reply means a zero-byte acknowledgement.
                        if (preserveTimes) {
                            String timeLine = "T" + modTime + " 0 " + accessTime + " 0" + '\n';
                            send(StringUtils.toBytes(timeLine));
                            timeLine = readResponse(false);
                            if (!PlatformUtil.isNullOrEmpty(timeLine)) {
                                throw new ApiException(1103, "SCP protocol error. " + timeLine + ".");
                            }
                        }
                        // The header, e.g. "C0600 2048 a.txt", announces mode, size and name.
                        // readResponse throws on status lines, and any other non-empty reply is
                        // treated as a protocol error.
                        String controlMessage = "C" + fileModes[0] + " " + currentEntry.size + " " + currentEntry.remoteName + "\n";

                        send(StringUtils.toBytes(controlMessage));

                        String response = readResponse(false);
                        if (!PlatformUtil.isNullOrEmpty(response)) {
                            throw new ApiException(1103, "SCP protocol error. " + response + ".");
                        }
                        // Gives the session windowSize / 20 rounds to process incoming packets
                        // before data is sent.
                        for (int count = 0; count < windowSize / 20; count++) {
                            session.processPackets();
                        }

                        session.setIdleTime(0);
                        bytesTransferred = 0L;
                        step = 4;

                        // fall through

                    case 4:
                        // Step 4 sends one chunk per pass until the whole file has gone.
                        if (!session.isConnected()) {
                            throw new ApiException(1001, "Encountered error while waiting for packet: server disconnected.");
                        }
                        try {
                            // checkError does not wait: it consumes a pending acknowledgement or
                            // throws on a pending status line, so a remote error stops the upload
                            // between chunks.
                            checkError();
                        } catch (ApiException ae) {
                            throw new ApiException(ae.getCode(), ae.getMessage());
                        }
                        if (session.isBlocked()) break;
                        byte[] data = new byte[1024];
                        int bytesRead = 0;
                        try {
                            // Reads at most 1024 bytes and never past fileSize: with size 2048 and
                            // 1500 bytes sent it reads 548. For a zero-size file it reads 0 bytes,
                            // and the entry finishes on this pass.
                            bytesRead = currentEntry.stream.read(data, 0, (int) Math.min(data.length, fileSize - bytesTransferred));
                        } catch (Exception e) {
                            throw new ApiException(e);
                        }

                        if (bytesRead >= 0) {
                            sendData(data, 0, bytesRead);

                            session.setIdleTime(0);
                            bytesTransferred += bytesRead;

                            // On each multiple of 262144 bytes sent, run() is called.
                            if (bytesTransferred % 262144L == 0L) this.run();

                            byte[] chunk = StringUtils.truncateBytes(bytesRead, data);
                            // The percentage is truncated, so 512 of 2048 gives 25; a zero-size
                            // file reports -1.
                            int percent = fileSize != 0L ? (int) ((double) bytesTransferred / (double) fileSize * 100D) : -1;

                            session.fireTransfer(operationId, 0, currentEntry.localPath, currentEntry.remoteName, currentEntry.remoteDir, bytesTransferred, percent, chunk);

                            // After the last byte, a zero byte ends the file and the remote's
                            // reply is read before the next entry.
                            if (bytesTransferred >= fileSize) {
                                session.fireEndTransfer(operationId, 0, currentEntry.localPath, currentEntry.remoteName, currentEntry.remoteDir);

                                send(NULL_BYTES);
                                readResponse(false);
                                step = 5;
                            }
                        }
                        break;
                }
            } catch (Exception e) {
                if (e instanceof ApiException)
                    lastError = (ApiException) e;
                else
                    lastError = new ApiException(e);
                session.fireError(operationId, lastError.getCode(), lastError.getMessage());
                step = 5;
            }

            if (step == 5) {
                // Streams opened from local files are always closed; a caller stream is closed
                // only when the session asked for it at setup.
                if (currentEntry.closeStream) {
                    try {
                        currentEntry.stream.close();
                    } catch (IOException ioe) {
                    }
                }

                pendingFiles.removeElementAt(0);
                // After the last entry the channel is closed and packets are pumped until the
                // close completes, which lets the final reporting below run.
                if (pendingFiles.size() == 0) {
                    closeChannel();
                    while (!isChannelClosed()) {
                        session.processPackets();
                    }
                }

                step = 0;
            }

            if (asyncMode) break;
        }

        boolean reportByEvents = asyncMode;
        ApiException apiException = lastError;
        if (isChannelClosed()) {
            transferMode = 0;
            pendingFiles = null;
            if (reportByEvents) {
                int exceptionCode = apiException != null ? apiException.getCode() : 0;
                String message = apiException != null ? apiException.getMessage() : "";
                session.fireUploadResult(operationId, exceptionCode, message, localPath, remoteFile, remotePath);
            }
            cleanup();
        }

        if (!reportByEvents && apiException != null){
            throw apiException;
        } else {
            return operationId;
        }
    }

    /**
     * Appends to pendingFiles, in dir.list() order, every file matching the pattern. With
     * recursive on, each subdirectory becomes a start marker, then its own contents, then an end
     * marker, so the remote sees matching D and E lines; without it, subdirectories are skipped.
     * Errors with code 1001 propagate, and all others are reported while the scan goes on.
     */
    private void uploadDirectory(String pattern, String localDir, String remoteDir) {
        if (localDir.equals("")) {
            // An empty directory part, as from a bare wildcard such as "*.txt", means the current
            // directory.
            localDir = ".";
        }

        File dir = null;

        try {
            dir = new File(localDir).getCanonicalFile();
        } catch (IOException ioe) {
            String message = "Cannot open LocalFile: " + ApiException.describe(ioe);
            session.fireError(operationId, 303, message);
            return;
        }

        String[] fileNames = dir.list();

        // list() returns null when the path is not a readable directory; nothing is queued then.
        if (fileNames == null) return;

        for (int i = 0; i < fileNames.length; i++) {
            String filename = fileNames[i];
            String localItem = joinPath(localDir, fileSeparator) + filename;
            String remoteItem = joinPath(remoteDir, '/') + filename;

            try {
                if (new File(localItem).isDirectory()) {
                    if (recursive) {
                        UploadItem dirEntry = new UploadItem();
                        dirEntry.localPath = localItem;
                        dirEntry.remoteName = remoteItem;
                        dirEntry.directoryName = filename;
                        dirEntry.directoryStart = true;

                        pendingFiles.add(dirEntry);

                        uploadDirectory(pattern, localItem, remoteItem);

                        UploadItem endDirEntry = new UploadItem();
                        endDirEntry.localPath = localItem;
                        endDirEntry.remoteName = remoteItem;
                        endDirEntry.directoryName = filename;
                        endDirEntry.directoryStart = false;

                        pendingFiles.add(endDirEntry);
                    }
                } else {
                    // names are matched case-insensitively when the local separator is not '/'
                    boolean ignoreCase = (fileSeparator != '/');
                    // The pattern is applied only to files, never to directory names.
                    if (WildcardMatcher.matches(filename, pattern, ignoreCase)) {
                        uploadFile(localItem, remoteItem);
                    }
                }
            } catch (ApiException ae) {
                if (ae.getCode() == 1001) {
                    throw ae;
                }
                session.fireError(operationId, ae.getCode(), ae.getMessage());
            }
        }
    }

    /**
     * Queues one file whose stream is always closed after sending; its size is the file's length
     * at queue time. Missing or unopenable files are reported and skipped.
     */
    private void uploadFile(String localFile, String remoteItem) {

        File file = new File(localFile);

        if (!file.exists()) {
            session.fireError(operationId, 305, "Could not open file \"" + localFile + "\".");
            return;
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(localFile);
        } catch (IOException ioe) {
            String message = "Cannot open LocalFile: " + ApiException.describe(ioe);
            session.fireError(operationId, 303, message);
            return;
        }

        UploadItem uploadEntry = new UploadItem();
        uploadEntry.stream = fis;
        uploadEntry.localPath = localFile;
        uploadEntry.remoteName = baseName(remoteItem);
        uploadEntry.remoteDir = parentPath(remoteItem);
        uploadEntry.size = file.length();
        uploadEntry.closeStream = true;
        pendingFiles.add(uploadEntry);
    }

    /**
     * Sends a status-1 line made of byte 1, the message and LINE_TERMINATOR, the same form that
     * readResponse maps to code 1104.
     */
    private void sendError(String message) {
        PacketBuffer buffer = new PacketBuffer();
        buffer.putByte((byte) 1);
        buffer.append(message);
        buffer.append(LINE_TERMINATOR);
        send(buffer.toByteArray());
    }

    private String readResponse(boolean singlePass) { // singlePass - make a single pass, even when the channel is already closed
        String response = "";
        // Waits for one complete reply in scpBuffer. A leading zero byte is an acknowledgement and
        // yields "". A leading 1 or 2 followed by a terminated line throws 1104 or 1103 with that
        // line's text. Any other terminated line is returned without its terminator. Incomplete
        // data keeps it pumping packets; a disconnected session throws 1001, and a closed channel
        // without singlePass ends the wait with "".
        while ((!isChannelClosed() || singlePass)){

            synchronized (lock) {
                session.processPackets();
                if (scpBuffer.length() > 0) {
                    int i = -1;

                    if (scpBuffer.byteAt(0) == 0) { // acknowledgement: drop the byte and return an empty response
                        scpBuffer.remove(0, 1);
                        break;
                    }

                    if (scpBuffer.byteAt(0) == 1 || scpBuffer.byteAt(0) == 2) {
                        if ((i = scpBuffer.indexOf(LINE_TERMINATOR)) > 0) {
                            String errorMessage = StringUtils.decodeUtf8(scpBuffer.slice(1, i));
                            int errorCode = scpBuffer.byteAt(0) == 1 ? 1104 : 1103;
                            scpBuffer.remove(0, i + 1);
                            throw new ApiException(errorCode, errorMessage);
                        }
                    } else if ((i = scpBuffer.indexOf(LINE_TERMINATOR)) > 0) {
                        response = StringUtils.decodeUtf8(scpBuffer.slice(0, i));
                        scpBuffer.remove(0, i + 1);
                        break;
                    }
                }
            }
            if (singlePass)
                break;

            if (session != null) {
                if (!session.isConnected()) {
                    throw new ApiException(1001, "Encountered error while waiting for packet: server disconnected.");
                }
            }
        }

        return response;
    }

    /**
     * Uses the same parsing as readResponse but looks at scpBuffer once without pumping packets:
     * an acknowledgement is dropped, an error line is thrown, any other complete line is
     * discarded, and partial data is left for later.
     */
    private void checkError() {
        if (scpBuffer.length() <= 0) return;

        int i = -1;

        if (scpBuffer.byteAt(0) == 0) {
            scpBuffer.remove(0, 1);
        } else if ((scpBuffer.byteAt(0) == 1) || (scpBuffer.byteAt(0) == 2)) {
            if ((i = scpBuffer.indexOf(LINE_TERMINATOR)) > 0) {
                String errorMessage = StringUtils.decodeUtf8(scpBuffer.slice(1, i));
                int errorCode = scpBuffer.byteAt(0) == 1 ? 1104 : 1103;
                scpBuffer.remove(0, i + 1);
                throw new ApiException(errorCode, errorMessage);
            }
        } else if ((i = scpBuffer.indexOf(LINE_TERMINATOR)) > 0) {
            scpBuffer.remove(0, i + 1);
        }
    }

    /**
     * With init true, loads modTime and accessTime from the local file's time in seconds, or from
     * the clock if the file does not exist; both stay 0 when preserveTimes is off. With init
     * false, writes modTime to the local file, e.g. 100 becomes 100000 ms; the access time is not
     * applied.
     */
    private void applyFileTime(String fileName, boolean init) {
        if (init) {
            accessTime = 0;
            modTime = 0;
            if (preserveTimes) {
                if (new File(fileName).exists()) {
                    modTime = (int) (new File(fileName).lastModified() / 1000L);
                    accessTime = modTime;
                } else {
                    modTime = (int) (PlatformUtil.currentTimeMillis() / 1000L);
                    accessTime = modTime;
                }
            }
        } else {
            try {
                if (preserveTimes) {
                    long millis = modTime * 1000L;
                    new File(fileName).setLastModified(millis);
                }
            } catch (Exception e) {
                session.fireError(operationId, 1105, "Failed to set the file time.(file:" + fileName + ")");
            }
        }
    }

    @Override
    public void onData(ChannelPacket packet) {
        // While a download is mid-file, writes at most the remaining file bytes of each packet.
        // For example, with fileSize 1000 and 900 received, a 150-byte packet writes 100 and ends
        // writing. All other non-empty data is appended to scpBuffer. A write failure records
        // error 304, so the download loop then closes the channel.
        byte[] data = packet.getData();
        if ((transferMode == 1) && writing) {
            try {
                int bytesLeft = (int) Math.min(fileSize - bytesTransferred, data.length);
                bytesTransferred += bytesLeft;
                synchronized (lock) {
                    if (fileOutput != null) {
                        fileOutput.write(data, 0, bytesLeft);
                    }
                }
                byte[] bufferCopy = StringUtils.truncateBytes(bytesLeft, data);
                int percent = fileSize != 0L ? (int) ((double) bytesTransferred / (double) fileSize * 100D) : -1;
                session.fireTransfer(operationId, 1, localFilePath, remoteName, remoteFileName, bytesTransferred, percent, bufferCopy);
                if (bytesTransferred >= fileSize) {
                    writing = false;
                }
            } catch (IOException ioe) {
                String message = "Cannot write LocalFile: " + ApiException.describe(ioe);
                session.fireError(operationId, 304, message);
                lastError = new ApiException(304, message);
                writing = false;
            }
        } else if (data.length > 0) {
            scpBuffer.append(data);
        }
    }

    private String formatTime(int time) {
        return new DateValue(time * 1000L).format("MM/dd/yyyy HH:mm:ss");
    }

    /**
     * Appends each segment plus the separator, e.g. "out" with ["a","b"] and '/' gives "out/a/b/".
     */
    private static String joinPath(String path, Vector segments, char fileSeparatorChar) {
        String result = joinPath(path, fileSeparatorChar);
        for (int i = 0; i < segments.size(); i++) {
            result += (String) segments.get(i) + fileSeparatorChar;
        }
        return result;
    }

    /**
     * Adds the separator unless the path already ends with the local separator or '/', e.g. "a"
     * gives "a/"; an empty path stays "", so a following name is left relative.
     */
    private static String joinPath(String path, char fileSeparatorChar) {
        if (PlatformUtil.isNullOrEmpty(path)) {
            return "";
        }

        char lastChar = path.charAt(path.length() - 1);

        if (lastChar != fileSeparator && lastChar != '/') {
            return path + fileSeparatorChar;
        }

        return path;
    }

    /**
     * Wraps the path in double quotes when it contains a space or backslash and is not already
     * quoted, e.g. my dir/f becomes "my dir/f".
     */
    private static String quoteIfNeeded(String path) {
        if (PlatformUtil.isNullOrEmpty(path)) {
            return path;
        }

        if (path.charAt(0) == '"' && path.charAt(path.length() - 1) == '"') {
            return path;
        }

        if (path.indexOf(' ') >= 0 || path.indexOf('\\') >= 0) {
            return '"' + path + '"';
        }

        return path;
    }

    private static boolean isValidEntryName(String name) {
        if (name.length() == 0 || name.equals(".") || name.equals("..")) {
            return false;
        }
        return name.indexOf('/') < 0 && name.indexOf(fileSeparator) < 0;
    }

    private static boolean hasWildcard(String path) {
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            // '<' is counted as a wildcard along with '?' and '*'.
            if (c == '?' || c == '*' || c == '<') {
                return true;
            }
        }

        return false;
    }

    private static int lastSeparatorIndex(String path) {
        // Takes whichever of '/' or '\' comes later, so mixed separators are handled.
        int backslash = path.lastIndexOf('\\');
        int separator = path.lastIndexOf('/');
        if (backslash > separator) {
            separator = backslash;
        }
        return separator;
    }

    private static String parentPath(String path) {
        // Examples: "/a" gives "/", "dir/f" gives "dir", "f" gives "", and "C:\f" gives "C:\",
        // keeping the separator after a drive colon.
        int i = lastSeparatorIndex(path);
        if (i == 0) {
            return path.substring(0, 1);
        } else if (i == -1) {
            return "";
        } else if (i > 1 && path.charAt(i - 1) == ':') {
            return path.substring(0, i + 1);
        } else {
            return path.substring(0, i);
        }
    }

    private static String baseName(String path) {
        // Returns the text after the last separator, e.g. "dir/f" gives "f", or the whole path if
        // there is none.
        int i = lastSeparatorIndex(path);
        if (i == -1) {
            return path;
        } else {
            return path.substring(i + 1);
        }
    }

    static {
        fileSeparator = File.separatorChar;
    }
}
