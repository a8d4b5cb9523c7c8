package SyriVex;

/**
 * The user a script runs for.
 */
public class User {

    private final String name;

    /**
     * The name is kept as given; null is not refused.
     */
    public User(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
