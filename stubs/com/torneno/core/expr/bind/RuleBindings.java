package com.torneno.core.expr.bind;

/**
 * Stand-in for the expression engine, which cannot be had here: the bindings of a rule being
 * evaluated, or of a lambda inside it.
 */
public class RuleBindings implements AppianBindings {
    private final String ruleName;
    private final String ruleUuid;
    private final boolean lambda;

    public RuleBindings(String ruleName, String ruleUuid, boolean lambda) {
        this.ruleName = ruleName;
        this.ruleUuid = ruleUuid;
        this.lambda = lambda;
    }

    public String getRuleName() {
        return ruleName;
    }

    public String getRuleUuid() {
        return ruleUuid;
    }

    public boolean isLambda() {
        return lambda;
    }
}
