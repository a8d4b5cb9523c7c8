/*
 * Counts failed logins per address. On the fifth failure it clears the count and blocks the
 * address for ten minutes. isBlocked ends an expired block the first time it is checked.
 */
package SyriVex;

import java.util.HashMap;
import java.util.Map;

/**
 * Blocks an address for BLOCK_TIME ms once it has MAX_FAILURES failed logins.
 */
class IpBlocker
{
    static final int MAX_FAILURES = 5;
    /**
     * 10 * 60 * 1000 = 600000 ms, which is ten minutes.
     */
    static final long BLOCK_TIME = 10 * 60 * 1000;
    private final Map<String, Integer> failures = new HashMap<String, Integer>();
    private final Map<String, Long> blockedUntil = new HashMap<String, Long>();

    public synchronized boolean isBlocked(String ip)
    {
        Long until = blockedUntil.get(ip);
        // The count was cleared when the block began, so once an expired block is removed here,
        // the address starts again from zero failures.
        if ((until != null) && (until <= System.currentTimeMillis()))
        {
            blockedUntil.remove(ip);
            return false;
        }
        return (until != null);
    }

    /**
     * Returns true when this failure starts a block.
     */
    public synchronized boolean recordFailure(String ip)
    {
        // merge stores 1 for a new address and adds 1 otherwise. The fifth call yields 5, which is
        // not below MAX_FAILURES, so it blocks.
        int count = failures.merge(ip, 1, Integer::sum);
        if (count < MAX_FAILURES)
        {
            return false;
        }
        failures.remove(ip);
        blockedUntil.put(ip, System.currentTimeMillis() + BLOCK_TIME);
        return true;
    }
}
