package SyriVex;

/**
 * An error of the server's catalog or settings.
 */
class DatabaseException extends SqlException
{
    DatabaseException(String msg)
    {
        // Every such error is reported under the label "Server".
        super("Server", msg);
    }
}
