package SyriVex;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes the connection's log lines to its Logfile: a line is written when its level is at most
 * the Verbosity.
 */
public class Logger {

    private final String path;
    private final int verbosity;

    public Logger(String path, int verbosity) {
        this.path = path;
        this.verbosity = verbosity;
    }

    public synchronized void log(int level, String category, String message) {
        if (level > verbosity || PlatformUtil.isNullOrEmpty(path)) {
            return;
        }
        try (PrintWriter out = new PrintWriter(new FileWriter(path, true))) {
            out.println(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date()) + "\t" + level + "\t" + category + "\t" + message);
        } catch (IOException e) {
            // a log that cannot be written is left out; the statement goes on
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
