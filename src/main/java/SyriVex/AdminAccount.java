/*
 * An account whose user name is always admin, built from a password hash.
 */
package SyriVex;

class AdminAccount extends UserAccount
{
    AdminAccount(String passwordHash)
    {
        super("admin", passwordHash);
    }
}
