package SyriVex;

import java.security.SecureRandom;
import java.util.HexFormat;

/**
 * Hashes passwords with the project's Argon2Hasher (Argon2id, a random 16-byte salt). The text
 * holds the salt and the tag in hex, "salt$tag", so verify can hash a given password again.
 */
class PasswordHasher
{
    private static final SecureRandom RANDOM = new SecureRandom();

    PasswordHasher(Object owner)
    {
    }

    public String hash(String password)
    {
        // Each call draws a fresh 16-byte salt, so the same password gives different text each
        // time.
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        return hash(password, salt);
    }

    public boolean verify(String password, String hashed)
    {
        int split = (hashed == null) ? -1 : hashed.indexOf('$');
        // The salt is the hex before '$'. The whole "salt$tag" text is rebuilt and compared. A
        // null, or text with nothing before '$', gives false.
        return (split > 0) && hash(password, HexFormat.of().parseHex(hashed, 0, split)).equals(hashed);
    }

    private String hash(String password, byte[] salt)
    {
        Argon2Hasher hasher = new Argon2Hasher();
        hasher.setType("Argon2id");
        hasher.setPasses(2);
        hasher.setMemoryBlocks(64);
        hasher.setParallelism(1);
        hasher.setSalt(salt);
        byte[] input = StringUtils.toBytes(password, "UTF-8");
        // A 16-byte salt is 32 hex characters before the '$'.
        return StringUtils.toHex(salt) + "$" + StringUtils.toHex(hasher.hash(input, 0, input.length));
    }
}
