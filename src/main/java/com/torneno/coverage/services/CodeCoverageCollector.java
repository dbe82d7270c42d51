package com.torneno.coverage.services;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.environment.RuleSourceFileProvider;
import com.torneno.coverage.CodeCoverage;
import com.torneno.coverage.CoverageNode;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * This class primarily reports the coverage of system rules. It also takes a mock
 * predicate so that if a mock exists, the system rule is not counted against coverage totals.
 */
public class CodeCoverageCollector {

    /**
     * Keys are lower-cased rule names, which is the form CodeCoverageRuleSourceFileProvider
     * derives from a rule UUID. The map is concurrent so coverage can be added from several
     * evaluating threads at once.
     */
    private final Map<String, CodeCoverage> coverage = new ConcurrentHashMap<>(); // rule name to coverage
    private final RuleSourceFileProvider ruleSourceFileProvider;
    private final Predicate<String> isMockedRulePredicate;

    public CodeCoverageCollector(RuleSourceFileProvider ruleSourceFileProvider, Predicate<String> isMockedRulePredicate) {
        this.ruleSourceFileProvider = ruleSourceFileProvider;
        this.isMockedRulePredicate = isMockedRulePredicate;
    }

    /*
     * Adds coverage for the given tree. The script context is used to determine which rule
     * was evaluated, and the tree's source token is used to determine which line
     * and character range to assign the coverage to.
     */
    public void addCoverage(Tree tree, AppianScriptContext scriptContext) {
        if (tree == null) {
            return;
        }
        // Lower-casing makes every spelling of a rule name share one map entry and one UUID. An
        // empty name means the context is not evaluating a system rule.
        final String ruleName = CodeCoverageUtils.getRuleName(scriptContext).orElse("").toLowerCase();
        if (ruleName.isEmpty()) {
            // Not a system rule so return
            return;
        }
        final TokenText source = tree.getSource();
        if (source == null) {
            return;
        }
        final int lineNumber = source.getLine();
        // A negative line means the token has no usable position in the source.
        if (lineNumber < 0) {
            return;
        }
        final String ruleUuid = "system_sysrules_" + ruleName;
        final File file = ruleSourceFileProvider.getRuleSourceByUuid(ruleUuid);
        if (file == null) {
            // without a local source file no coverage can be reported for this rule
            return;
        }

        // The context's own UUID is preferred for the mock check, and the UUID built from the name
        // is used only when the context has none.
        final String ruleUuidForMockCheck = CodeCoverageUtils.getRuleUuid(scriptContext).orElse(ruleUuid);
        if (this.isMockedRulePredicate.test(ruleUuidForMockCheck)) {
            // If the system rule is mocked, do not report coverage
            return;
        }

        // The XML line offset and the coverable nodes are computed once per rule, from the tree of
        // the first call. Later calls reuse them and only add covered nodes.
        final CodeCoverage ruleCoverage = coverage.computeIfAbsent(ruleName, key -> {
            int ruleSourceFileXmlLineOffset = CodeCoverageUtils.getFirstSailLineNumberInFile(file);
            final Set<CoverageNode> coverableNodes = CodeCoverageUtils.getCoverableNodes(tree, ruleSourceFileXmlLineOffset);
            String filePath = file.getAbsolutePath();
            String packageName = CodeCoverageUtils.getPackageNameForSystemRule(filePath);
            return new CodeCoverage(ruleName, ruleUuid, packageName, filePath, ruleSourceFileXmlLineOffset, coverableNodes);
        });

        int coverageLineNumber = source.getLine() + ruleCoverage.getRuleSourceFileXmlLineOffset();
        CoverageNode node = new CoverageNode(coverageLineNumber, source.getLexicalIndex(),
            source.getLexicalIndex() + source.length());
        ruleCoverage.addNodeCoverage(node);
    }

    /**
     * This is a snapshot, so coverage added afterwards does not appear in the returned map.
     */
    public Map<String, CodeCoverage> getCoverage() {
        return ImmutableMap.copyOf(coverage);
    }
}
