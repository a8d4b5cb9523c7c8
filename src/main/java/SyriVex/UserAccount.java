package SyriVex;

/**
 * A user of the server with the hash of its password; the password itself is not kept.
 */
class UserAccount
{
    private final String name;
    /**
     * A hash made by the caller; this class neither computes nor checks it.
     */
    private final String passwordHash;

    UserAccount(String name, String passwordHash)
    {
        this.name = name;
        this.passwordHash = passwordHash;
    }

    public String getName()
    {
        return name;
    }

    public String getPasswordHash()
    {
        return passwordHash;
    }
}
