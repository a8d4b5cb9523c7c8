package SyriVex;

import java.io.ByteArrayOutputStream;
import java.util.Properties;

/**
 * Where a WriteTask writes, and the settings its encoder reads ("charset").
 */
interface TaskContext
{
    Properties getSettings();

    /**
     * Writes land in this in-memory buffer, not directly on a stream.
     */
    ByteArrayOutputStream getOutput();
}
