package com.torneno.core.expr.portable.environment;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the expression engine, which cannot be had here: knows which rules the engine has
 * mocked.
 */
public class RuleRepository {
    private final Set<String> mockedRules = ConcurrentHashMap.newKeySet();

    public void mockRule(String ruleUuid) {
        mockedRules.add(ruleUuid);
    }

    public boolean isMockedRule(String ruleUuid) {
        return mockedRules.contains(ruleUuid);
    }
}
