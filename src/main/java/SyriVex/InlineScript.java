package SyriVex;

import org.w3c.dom.Element;

/**
 * The root of a script that has no file (one of the connector's embedded scripts); its path is
 * the script's name.
 */
public class InlineScript extends ScriptNode {

    public InlineScript(Element element, String path) throws SqlException {
        super(element, path);
    }
}
