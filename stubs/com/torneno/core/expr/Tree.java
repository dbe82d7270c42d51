package com.torneno.core.expr;

/**
 * Stand-in for the expression engine, which cannot be had here: a parse-tree node, on its source
 * token (null for an empty expression), with its child trees as body.
 */
public class Tree {
    private final TokenText source;
    private final Tree[] body;

    public Tree(TokenText source, Tree... body) {
        this.source = source;
        this.body = body;
    }

    public TokenText getSource() {
        return source;
    }

    public Tree[] getBody() {
        return body;
    }
}
