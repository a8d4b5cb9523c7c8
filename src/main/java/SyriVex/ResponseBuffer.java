package SyriVex;

import java.io.ByteArrayOutputStream;

/**
 * The bytes of the response being encoded.
 */
class ResponseBuffer extends ByteArrayOutputStream
{
}
