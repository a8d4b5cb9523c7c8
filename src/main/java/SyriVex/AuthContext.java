package SyriVex;

/**
 * The user the scripts of this thread run for: ScriptRunner sets the connection's User while it
 * runs a script; null when there is none.
 */
public class AuthContext {

    /**
     * One value per thread, so scripts on other threads see their own user; a reused thread keeps
     * the last user until it is set again.
     */
    private static final ThreadLocal<User> current = new ThreadLocal<User>();

    public static User getCurrentUser() {
        return current.get();
    }

    static void setCurrentUser(User user) {
        current.set(user);
    }
}
