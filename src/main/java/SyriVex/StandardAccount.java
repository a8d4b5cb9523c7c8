/*
 * A UserAccount kind adding no state; it passes name and hash up.
 */
package SyriVex;

class StandardAccount extends UserAccount
{
    StandardAccount(String userName, String passwordHash)
    {
        super(userName, passwordHash);
    }
}
