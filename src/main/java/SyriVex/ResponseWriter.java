package SyriVex;

import java.util.Properties;

/**
 * Encodes a response: a byte[] payload as it is, any other as its text in the settings' charset
 * (UTF-8 by default). Unless append is set, the buffer is emptied first. The text encoding has no
 * use for flags.
 */
class ResponseWriter
{
    static byte[] write(ResponseBuffer buffer, Properties settings, Object payload, int flags, boolean append) throws Exception
    {
        if (!append)
        {
            // With append set, the returned bytes hold everything written since the last reset,
            // not just this payload.
            buffer.reset();
        }
        String charset = (settings == null) ? "UTF-8" : settings.getProperty("charset", "UTF-8");
        // A byte[] payload is written without conversion; a null payload is encoded as the text
        // "null".
        byte[] bytes = (payload instanceof byte[]) ? (byte[]) payload : StringUtils.toBytes(String.valueOf(payload), charset);
        buffer.write(bytes, 0, bytes.length);
        return buffer.toByteArray();
    }
}
