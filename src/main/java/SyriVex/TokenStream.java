/*
 * Splits the whole SQL text into a token list when constructed, ending with exactly one EOF token,
 * then reads that list through an index. A parser uses peek, next, accept and expect, and can save
 * position and later reset to it to backtrack. Comments and whitespace yield no tokens.
 */
package SyriVex;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits SQL text into tokens and reads them in order. Names may be quoted with "", [] or ``;
 * strings with '' (a doubled quote stands for one). Positional ? parameters are named ?1, ?2, ...
 */
public class TokenStream {

    private final String sql;
    private final List<Token> tokens = new ArrayList<Token>();
    /**
     * Index of the next token; next, accept and advance never move it past the EOF token, while
     * reset takes any value as given.
     */
    private int index;

    public TokenStream(String sql) throws SqlException {
        this.sql = sql;
        // Counts ? marks seen so far, so positional parameters are numbered from 1 in text order.
        int params = 0;
        int i = 0;
        int n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                // The newline that ends a line comment is left to be skipped as whitespace.
                while (i < n && sql.charAt(i) != '\n') {
                    i++;
                }
            } else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
                int end = sql.indexOf("*/", i + 2);
                // A block comment with no closing mark swallows the rest of the text.
                i = end < 0 ? n : end + 2;
            } else if (Character.isLetter(c) || c == '_') {
                // After a leading letter or underscore, digits and $ may follow: "col_1$x" is one
                // WORD.
                while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '_' || sql.charAt(i) == '$')) {
                    i++;
                }
                tokens.add(new Token(sql.substring(start, i), Token.WORD, start));
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1)))) {
                boolean dot = false;
                // Only one decimal point is taken: "1.2.3" gives NUMBER "1.2" and then NUMBER
                // ".3".
                while (i < n && (Character.isDigit(sql.charAt(i)) || (sql.charAt(i) == '.' && !dot))) {
                    dot |= sql.charAt(i++) == '.';
                }
                tokens.add(new Token(sql.substring(start, i), Token.NUMBER, start));
            } else if (c == '\'' || c == '"' || c == '[' || c == '`') {
                // Brackets close with ']'; the other quote marks close with themselves.
                char close = c == '[' ? ']' : c;
                StringBuilder b = new StringBuilder();
                i++;
                while (true) {
                    if (i >= n) {
                        throw error("Unterminated quoted text at position " + start + ".");
                    }
                    char d = sql.charAt(i++);
                    if (d == close) {
                        // A doubled closing quote stands for one ('it''s' gives it's), but not for
                        // ']': in "[a]]" the name ends at the first ']' and the second becomes a
                        // SYMBOL.
                        if (i < n && sql.charAt(i) == close && close != ']') {
                            b.append(d);
                            i++;
                            continue;
                        }
                        break;
                    }
                    b.append(d);
                }
                // The token text leaves out the quotes, and its position is that of the opening
                // quote.
                tokens.add(new Token(b.toString(), c == '\'' ? Token.STRING : Token.QUOTED, start));
            } else if (c == '?') {
                i++;
                // "a = ? AND b = ?" yields the PARAM tokens ?1 and ?2.
                tokens.add(new Token("?" + (++params), Token.PARAM, start));
            } else if (c == '@' || c == ':') {
                i++;
                while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '_')) {
                    i++;
                }
                // Both :name and @name become "@name"; a lone '@' or ':' gives "@".
                tokens.add(new Token("@" + sql.substring(start + 1, i), Token.PARAM, start));
            } else {
                String two = i + 1 < n ? sql.substring(i, i + 2) : "";
                // Only these four two-character operators are joined; others such as "||" become
                // two SYMBOL tokens.
                if (two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=")) {
                    i += 2;
                    tokens.add(new Token(two, Token.SYMBOL, start));
                } else {
                    i++;
                    tokens.add(new Token(String.valueOf(c), Token.SYMBOL, start));
                }
            }
        }
        // Text "" at position n, the length, so errors at the end report that position.
        tokens.add(new Token("", Token.EOF, n));
    }

    public boolean isEmpty() {
        return peek().isEof();
    }

    public Token peek() {
        return tokens.get(index);
    }

    public Token next() {
        Token t = tokens.get(index);
        // The EOF token is never consumed, so calling next again keeps returning it.
        if (!t.isEof()) {
            index++;
        }
        return t;
    }

    /**
     * Takes the next token when it matches, and says whether it did.
     */
    public boolean accept(String text) {
        // No EOF check is needed, since the EOF token never matches any text.
        if (peek().matches(text)) {
            index++;
            return true;
        }
        return false;
    }

    public Token expect(String text) throws SqlException {
        Token t = next();
        if (!t.matches(text)) {
            // For example: Expected ')' but found 'end of statement' at position 12.
            throw error("Expected '" + text + "' but found '" + (t.isEof() ? "end of statement" : t.text) + "' at position " + t.position + ".");
        }
        return t;
    }

    public int position() {
        return index;
    }

    public void advance(int count) {
        // Clamped to the EOF token's index.
        index = Math.min(index + count, tokens.size() - 1);
    }

    public void reset(int position) {
        index = position;
    }

    public SqlException error(String msg) {
        return new SqlException("Parser", "Malformed SQL Statement: " + msg);
    }
}
