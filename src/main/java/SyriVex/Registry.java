/*
 * One shared instance maps setting keys to objects in a synchronized Hashtable; get gives null
 * when unset, and put rejects nulls.
 */
package SyriVex;

import java.util.Hashtable;

/**
 * Process-wide extensions of the engine, by setting key.
 */
public class Registry {

    public static final Registry instance = new Registry();

    private final Hashtable<SettingKey, Object> entries = new Hashtable<SettingKey, Object>();

    public Object get(SettingKey key) {
        return entries.get(key);
    }

    public void put(SettingKey key, Object value) {
        entries.put(key, value);
    }
}
