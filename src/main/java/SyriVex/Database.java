package SyriVex;

/**
 * A database in a server's catalog, known by its name.
 */
class Database
{
    private final String name;

    /**
     * The name never changes after construction.
     */
    Database(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
