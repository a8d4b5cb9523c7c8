package SyriVex;

import java.util.Vector;

/**
 * Attributes read and written under a prefix (scope.name) in a script.
 */
public interface AttributeScope {

    AttributeScope derive(String namespace, boolean forWrite);

    String getAttribute(String name, boolean end) throws SqlException;

    void setAttribute(String name, String value) throws SqlException;

    Vector getAttributeNames(String description, boolean d);
}
