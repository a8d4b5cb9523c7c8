package SyriVex;

/**
 * An attribute scope and its prefix.
 */
public abstract class BaseAttributeScope implements AttributeScope {

    protected String scope;
}
