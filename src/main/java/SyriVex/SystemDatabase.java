package SyriVex;

/**
 * A database the server keeps for itself, such as INFORMATION_SCHEMA; it cannot be dropped.
 */
class SystemDatabase extends Database
{
    SystemDatabase(String name)
    {
        // Only the name is passed on; nothing else is set here.
        super(name);
    }
}
