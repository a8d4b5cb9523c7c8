package SyriVex;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ConnectionLogger
{
  /**
   * SimpleDateFormat is not thread-safe, so format is called while holding it.
   */
  private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
  
  private static Object lock = new Object();
  public static String defaultLogName = null;
  public static String defaultLogPath = null;
  public static int defaultLevel;
  
  static void log(String connectionName, String message, int messageLevel, String logName, String logPath, int logLevel, String logModules)
  {
    // -1 means "no level given" and falls back to the process-wide default.
    int level = logLevel != -1 ? logLevel : defaultLevel;
    logName = logName != null ? logName : defaultLogName;
    logPath = logPath != null ? logPath : defaultLogPath;
    // An empty log name, when no default name applies, disables logging.
    if (PlatformUtil.isNullOrEmpty(logName)) {
      return;
    }
    // Higher numbers are more verbose; a message is written only if its level is at or below the
    // active one, and its module is one of logModules (the LogModules) when they are set.
    if (messageLevel > level || !PlatformUtil.isModuleLogged(message, logModules)) {
      return;
    }
    
    String timestamp;
    synchronized (dateFormat) {
      timestamp = dateFormat.format(new Date());
    }
    String formattedMessage = MessageFormatter.format("{0}\t{1}\t{2}\t{3}", new String[] { timestamp, "" + messageLevel, "[Connection: " + connectionName + "]", message });
    
    writeLine(logName, formattedMessage, logPath, logModules);
  }
  
  private static void writeLine(String filename, String message, String folder, String modules)
  {
    String path = PlatformUtil.combinePath(folder, filename);
    PlatformUtil.checkLogFile(path);
    try
    {
      // Serializes appends so concurrent lines do not interleave in the file.
      synchronized (lock)
      {
        // Write failures are swallowed so that logging never breaks the caller.
        PlatformUtil.appendText("UTF-8", message, path, 2);
      }
    }
    catch (ConnectorException ex) {}
  }
}
