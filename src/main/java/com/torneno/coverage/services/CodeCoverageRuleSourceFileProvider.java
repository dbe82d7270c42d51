/*
 * Resolves a system rule UUID to the source file path stored in that rule's coverage record. A
 * null UUID gives null, a wrong prefix or an unknown rule throws.
 */
package com.torneno.coverage.services;

import com.torneno.coverage.CodeCoverage;

import java.io.File;
import java.util.Map;

public class CodeCoverageRuleSourceFileProvider {

    private final Map<String, CodeCoverage> coverages;

    public CodeCoverageRuleSourceFileProvider(Map<String, CodeCoverage> coverages) {
        this.coverages = coverages;
    }

    public File getSystemRuleFile(String ruleUuid) {
        if (ruleUuid == null) {
            return null;
        }
        if (!ruleUuid.toLowerCase().startsWith("system_sysrules_")) {
            throw new IllegalArgumentException(String.format("Rule UUID must start with 'system_sysrules_' but instead was '%s'", ruleUuid));
        }
        // The prefix is checked case-insensitively and the remainder is lower-cased to match the
        // map keys, e.g. "SYSTEM_SYSRULES_MyRule" looks up "myrule".
        String ruleName = ruleUuid.substring("system_sysrules_".length()).toLowerCase();
        CodeCoverage ruleCoverage = coverages.get(ruleName);
        if (ruleCoverage == null) {
            throw new IllegalStateException(String.format("Could not find coverage for rule uuid '%s'", ruleUuid));
        }
        return new File(ruleCoverage.getFilePath());
    }
}
