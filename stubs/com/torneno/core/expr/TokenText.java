package com.torneno.core.expr;

/**
 * Stand-in for the expression engine, which cannot be had here: a token of an expression text.
 * The line is 1-based from the first character of the text, the lexical index is the token's
 * character offset in that text.
 */
public class TokenText {
    final String text;
    private final int lexicalIndex;
    private final int line;

    public TokenText(String text, int lexicalIndex, int line) {
        this.text = text;
        this.lexicalIndex = lexicalIndex;
        this.line = line;
    }

    public int getLine() {
        return line;
    }

    public int getLexicalIndex() {
        return lexicalIndex;
    }

    public int length() {
        return text.length();
    }
}
