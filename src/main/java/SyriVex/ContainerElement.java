package SyriVex;

/**
 * A handler that is handed each of its child nodes when the script is read, so it may claim some.
 */
public interface ContainerElement {

    /**
     * May throw ScriptParseException when a child is not acceptable here.
     */
    void addChild(ScriptNode child) throws ScriptParseException;
}
