package SyriVex;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * The connection's log: each line, tagged with its module, goes to ConnectionLogger with the
 * connection's Logfile (folder and name), Verbosity and LogModules; MaxLogFileSize and
 * MaxLogFileCount set when the Logfile is rolled over. As a TransferLogger it logs the bytes of
 * the API's responses at level 5.
 */
public class Logger implements TransferLogger {

    static final int TRANSFER_LEVEL = 5;

    private final String connectionName;
    private final String logName;
    private final String logPath;
    private final int verbosity;
    private final String modules;

    public Logger(String connectionName, String logfile, int verbosity, String modules, String maxSize, int maxCount) {
        File file = new File(logfile == null ? "" : logfile);
        this.connectionName = connectionName;
        this.logName = file.getName();
        this.logPath = file.getParent();
        this.verbosity = verbosity;
        this.modules = modules;
        if (!logName.isEmpty()) {
            PlatformUtil.setLogFileLimits(PlatformUtil.combinePath(logPath, logName), toSize(maxSize), maxCount);
        }
    }

    /**
     * A size such as 10 MB, 100MB, 512KB or 4096 (bytes); 0 when it is blank or not a size.
     */
    static long toSize(String text) {
        String s = text == null ? "" : text.trim().toUpperCase().replace(" ", "");
        int unit = s.endsWith("GB") ? 3 : s.endsWith("MB") ? 2 : s.endsWith("KB") ? 1 : 0;
        try {
            return Long.parseLong(unit > 0 ? s.substring(0, s.length() - 2) : s.endsWith("B") ? s.substring(0, s.length() - 1) : s) << (10 * unit);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void log(int level, String category, String message) {
        ConnectionLogger.log(connectionName, "[" + category + "] " + message, level, logName, logPath, verbosity, modules);
    }

    /**
     * A line of a script run (LogAdapter, through the script scope's logger) under the connection
     * name it gives, at level 1.
     */
    public void log(String connectionName, String path, String info) {
        ConnectionLogger.log(connectionName, "[" + path + "] " + info, 1, logName, logPath, verbosity, modules);
    }

    @Override
    public void logHeader(String label, String header) {
        log(TRANSFER_LEVEL, "HTTP|" + label, header);
    }

    @Override
    public void logBytes(String label, byte[] data, int offset, int length) {
        if (verbosity >= TRANSFER_LEVEL) {
            log(TRANSFER_LEVEL, "HTTP|" + label, new String(data, offset, length, StandardCharsets.UTF_8));
        }
    }
    /**
     * A line of a module (category|subCategory) after its prefix.
     */
    public void log(int level, String prefix, String message, String category, String subCategory) {
        log(level, category + "|" + subCategory, prefix + message);
    }

    public void log(int level, String prefix, String format, String[] args) {
        log(level, "", MessageFormatter.format(prefix + format, args));
    }

    /**
     * prefix and format with their {n} filled from args.
     */
    public void log(int level, String prefix, String format, String[] args, String category, String subCategory) {
        log(level, category + "|" + subCategory, MessageFormatter.format(prefix + format, args));
    }
}
