/*
 * Builds a tree of nodes from a DOM element, recursing into child elements that all share one
 * path. Each node picks its handler by the element's local name, and a ContainerElement handler
 * gets every child through addChild. When run, a node records its line and then passes itself to
 * the ScriptRunner's step.
 */
package SyriVex;

import java.util.Vector;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * An element of a script as the element handlers see it: its attributes (namespace declarations
 * left out), its child nodes and its handler. rsb:try, rsb:catch, rsb:finally and rsb:equals have
 * their own handlers; the node itself is the handler of every other element, which ScriptRunner
 * runs.
 */
public class ScriptNode implements ScriptElement {

    public final Vector<Attr> attributes = new Vector<Attr>();
    public int line;
    public Object handler;
    private final Element element;
    private final String path;
    private final Vector<ScriptNode> children = new Vector<ScriptNode>();

    public ScriptNode(Element element, String path) throws SqlException {
        this.element = element;
        this.path = path;
        // The source line comes from the element's "line" user data when that is an Integer, else
        // it is 0.
        line = element.getUserData("line") instanceof Integer ? (Integer) element.getUserData("line") : 0;
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            // Leaves out both plain xmlns and prefixed xmlns: declarations, as well as any other
            // attribute whose name starts with xmlns.
            if (!attrs.item(i).getNodeName().startsWith("xmlns")) {
                attributes.add((Attr) attrs.item(i));
            }
        }
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                children.add(new ScriptNode((Element) n, path));
            }
        }
        switch (Script.localName(element)) {
            case "try": handler = new TryElement(this); break;
            case "catch": handler = new CatchElement(this); break;
            case "finally": handler = new FinallyElement(this); break;
            case "equals":
            // Both spellings, "equals" and "equal", get the comparison handler.
            case "equal": handler = new AttributeComparison(this); break;
            default: handler = this;
        }
        if (handler instanceof ContainerElement) {
            // Loops over a copy, so a change to children during the handover cannot break the
            // iteration.
            for (ScriptNode child : new Vector<ScriptNode>(children)) {
                ((ContainerElement) handler).addChild(child);
            }
        }
    }

    public Element getElement() {
        return element;
    }

    @Override
    public String getName() {
        return element.getTagName();
    }

    public String getPath() {
        return path;
    }

    public Vector<ScriptNode> getChildren() {
        return children;
    }

    /**
     * A detached child is not run by ScriptRunner.run, since that method only walks getChildren.
     */
    public void detachChild(ScriptNode child) {
        children.remove(child);
    }

    @Override
    public void execute(ConfigModel cm) throws RSBException {
        cm.setLine(line);
        try {
            ((ScriptRunner) cm.engine).step(this, cm);
        } catch (SqlException e) {
            // Wraps the runner's SqlException so that callers see only RSBException.
            throw RSBException.of(e);
        }
    }

    @Override
    public void generate(CodeGenerator cg) throws RSBException {
        cg.writeUnsupported(getName());
    }
}
