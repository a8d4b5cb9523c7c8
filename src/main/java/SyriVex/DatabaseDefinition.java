package SyriVex;

/**
 * A database created through the manager: its name, tag, file, type and the provider's context.
 */
class DatabaseDefinition extends Database
{
    private final String tag;
    private final String filename;
    private DatabaseType type;
    private DatabaseContext context;

    DatabaseDefinition(String name, String tag, String filename)
    {
        super(name);
        this.tag = tag;
        this.filename = filename;
    }

    /**
     * Type and context are set after construction, so each stays null until its setter runs.
     */
    public void setType(DatabaseType type)
    {
        this.type = type;
    }

    public void setContext(DatabaseContext context)
    {
        this.context = context;
    }
}
