package SyriVex;

/**
 * rsb:catch code="..." inside rsb:try: runs its body for an error of that code ("*" for any
 * error) and then counts the error as handled.
 */
public class CatchElement implements ScriptElement {

    private final ScriptNode node;
    private final String code;
    private RSBException exception;
    private boolean handled;

    public CatchElement(ScriptNode node) {
        this.node = node;
        String c = node.getElement().getAttribute("code");
        code = c.isEmpty() ? "*" : c;
    }

    public void setException(RSBException ex) {
        exception = ex;
        handled = false;
    }

    public boolean isHandled() {
        return handled;
    }

    @Override
    public void execute(ConfigModel cm) throws RSBException {
        if (code.equals("*") || code.equalsIgnoreCase(exception.getCode())) {
            handled = true;
            ((ScriptRunner) cm.engine).run(node, cm);
        }
    }

    @Override
    public String getName() {
        return node.getName();
    }

    @Override
    public void generate(CodeGenerator cg) throws RSBException {
        if (!(cg instanceof JavaCodeGenerator)) {
            cg.writeUnsupported(getName());
            return;
        }
        JavaCodeGenerator j = (JavaCodeGenerator) cg;
        j.append(code.equals("*") ? "if (!" + j.variableName("caughtEx") + ") {"
                : "if (!" + j.variableName("caughtEx") + " && \"" + code + "\".equalsIgnoreCase(" + j.variableName("exr") + ".getCode())) {").newLine().indent();
        j.append(j.variableName("caughtEx") + " = true").endStatement();
        for (ScriptNode child : node.getChildren()) {
            ((ScriptElement) child.handler).generate(j);
        }
        j.outdent().append("}").newLine();
    }
}
