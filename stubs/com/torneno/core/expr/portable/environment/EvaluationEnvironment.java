package com.torneno.core.expr.portable.environment;

/**
 * Stand-in for the expression engine, which cannot be had here: the engine's environment.
 */
public final class EvaluationEnvironment {
    private static final RuleRepository RULE_REPOSITORY = new RuleRepository();

    private EvaluationEnvironment() { }

    public static RuleRepository getRuleRepository() {
        return RULE_REPOSITORY;
    }
}
