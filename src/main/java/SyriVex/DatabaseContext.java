package SyriVex;

/**
 * What the database provider keeps for one open database.
 */
class DatabaseContext
{
    private final Database database;

    /**
     * The database stays fixed for the context's life.
     */
    DatabaseContext(Database database)
    {
        this.database = database;
    }
}
