package SyriVex;

/**
 * Runs one command a client sent; the returned text, if not null, is sent back as a line.
 */
interface RequestHandler
{
    /**
     * Runs one command line from the connection with that id.
     */
    String handle(String connId, String request) throws Exception;
}
