package com.torneno.core.expr.portable.environment;

import java.io.File;

/**
 * Stand-in for the expression engine, which cannot be had here: finds a rule's source file; the
 * engine's caller hands one in. Returns null when the rule has no local source file.
 */
public interface RuleSourceFileProvider {
    File getRuleSourceByUuid(String ruleUuid);
}
