package SyriVex;

import java.util.HashMap;
import java.util.Map;

/**
 * Writes a script as Java statements, indented; a variable declared for a base name is numbered
 * by how many of that name are in scope, so nested blocks get their own.
 */
public class JavaCodeGenerator extends CodeGenerator {

    private final Map<String, Integer> variables = new HashMap<String, Integer>();
    private int depth;
    private boolean lineStart = true;

    public JavaCodeGenerator writeComment(String text) {
        return append("// " + text);
    }

    public JavaCodeGenerator append(String text) {
        // The indent is written at the first text of a line, so it uses the depth in force at that
        // moment.
        if (lineStart) {
            out.append("    ".repeat(depth));
            lineStart = false;
        }
        out.append(text);
        return this;
    }

    public JavaCodeGenerator newLine() {
        out.append('\n');
        lineStart = true;
        return this;
    }

    public JavaCodeGenerator indent() {
        depth++;
        return this;
    }

    public JavaCodeGenerator outdent() {
        // Going below depth 0 makes repeat() throw on the next indented line.
        depth--;
        return this;
    }

    public JavaCodeGenerator endStatement() {
        out.append(';');
        return newLine();
    }

    public String declareVariable(String base) {
        // The first "row" gives row1, and one declared inside that scope gives row2.
        variables.merge(base, 1, Integer::sum);
        return variableName(base);
    }

    public String variableName(String base) {
        // A base that was never declared reads as base0.
        return base + variables.getOrDefault(base, 0);
    }

    public void releaseVariable(String base) {
        // Pairs with declareVariable at the end of a block, so the next sibling block reuses the
        // same number.
        variables.merge(base, -1, Integer::sum);
    }
}
