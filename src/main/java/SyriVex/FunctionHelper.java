package SyriVex;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FunctionHelper {

    /**
     * The current time in the format given, or as yyyy-MM-dd HH:mm:ss.SSS when it is empty.
     */
    public String timestamp(String format, String[] args) {
        // A new SimpleDateFormat is made per call, because one instance is not thread-safe to
        // share.
        return new SimpleDateFormat(PlatformUtil.isNullOrEmpty(format) ? "yyyy-MM-dd HH:mm:ss.SSS" : format).format(new Date());
    }
}
