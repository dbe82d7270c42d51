package com.torneno.core.expr.rule;

import com.torneno.core.expr.Expression;

/**
 * Stand-in for the expression engine, which cannot be had here: a rule's name and expression.
 */
public class Rule {
    private final String name;
    private final Expression ruleExpression;

    public Rule(String name, Expression ruleExpression) {
        this.name = name;
        this.ruleExpression = ruleExpression;
    }

    public String getName() {
        return name;
    }

    public Expression getRuleExpression() {
        return ruleExpression;
    }
}
