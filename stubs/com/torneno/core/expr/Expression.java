package com.torneno.core.expr;

/**
 * Stand-in for the expression engine, which cannot be had here: an expression's text.
 */
public final class Expression {
    private final String text;

    private Expression(String text) {
        this.text = text;
    }

    public static Expression fromStoredForm(String text) {
        return new Expression(text);
    }

    public String getEvaluableExpression() {
        return text;
    }
}
