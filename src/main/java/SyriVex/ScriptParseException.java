package SyriVex;

/**
 * A script element written in a form its handler does not accept; the code names the element.
 */
public class ScriptParseException extends RSBException {

    /**
     * The node is not kept; only the element name and message reach RSBException.
     */
    public ScriptParseException(String element, String msg, ScriptNode node) {
        super(element, msg);
    }
}
