package SyriVex;

/**
 * One token of SQL text. Kinds: WORD (a name or keyword), QUOTED (a quoted name), STRING,
 * NUMBER, PARAM (? or @name), SYMBOL, EOF.
 */
public class Token {

    public static final int WORD = 0, QUOTED = 1, STRING = 2, NUMBER = 3, PARAM = 4, SYMBOL = 5, EOF = 6;

    public final String text;
    public final int kind;
    public final int position;

    public Token(String text, int kind, int position) {
        this.text = text;
        this.kind = kind;
        this.position = position;
    }

    /**
     * True for a keyword or symbol of that text, ignoring case; a quoted name or a string never
     * matches.
     */
    public boolean matches(String s) {
        // Only WORD and SYMBOL match, so EOF never matches, even "".
        return (kind == WORD || kind == SYMBOL) && text.equalsIgnoreCase(s);
    }

    public boolean isEof() {
        return kind == EOF;
    }

    public boolean isName() {
        // A quoted keyword counts as a name.
        return kind == WORD || kind == QUOTED;
    }
}
