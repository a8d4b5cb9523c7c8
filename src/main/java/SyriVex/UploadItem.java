package SyriVex;

import java.io.InputStream;

/**
 * One entry of an upload queue: a file or stream to send, or, with a nonempty directoryName, the
 * start or end marker of a folder.
 */
class UploadItem {

    InputStream stream;

    long size;

    String localPath;

    String remoteName;

    String remoteDir;

    boolean closeStream;

    /**
     * Empty for a file or stream entry; nonempty marks a folder, and directoryStart tells its
     * start from its end.
     */
    String directoryName = "";

    boolean directoryStart;
}
