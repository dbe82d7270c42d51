/*
 * Hands CodeCoveragePublishController parse-tree nodes of the sample rules with evaluation
 * contexts, the way the engine does, then reads the collector's per-rule coverage back. The shared
 * collector is an instance field, so each test method starts with an empty coverage map. PROVIDER
 * finds a rule file by UUID in the greetings-lib folder, and the collector's mock check asks the
 * engine's global rule repository. The tests cover which lines count as covered, which reporters
 * write, how node lines map to file lines, which contexts are ignored, and how lambdas and nodes
 * seen late are attributed.
 */
package com.torneno.coverage.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.bind.RuleBindings;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.portable.environment.RuleSourceFileProvider;
import com.torneno.core.expr.portable.ruleprovider.RuleSAXHandler;
import com.torneno.core.expr.rule.Rule;
import com.torneno.coverage.CodeCoverage;
import com.torneno.coverage.CodeCoverageTelemetry;
import com.torneno.coverage.CoverageNode;
import com.torneno.coverage.services.CodeCoverageCollector;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CodeCoveragePublishControllerTest {
    /**
     * The rules sit under appian-libraries/greetings-lib, and that folder gives them the package
     * "greetings-lib".
     */
    private static final File RULES = new File("example/appian-libraries/greetings-lib/src/appianApp/greetings");
    /**
     * The match on the name is case-insensitive, so "system_sysrules_isadult" finds
     * SYSTEM_SYSRULES_isAdult.xml. An unknown UUID such as SYSTEM_SYSRULES_noSuchRule gives null.
     */
    private static final RuleSourceFileProvider PROVIDER = ruleUuid -> Arrays.stream(RULES.listFiles())
        .filter(file -> file.getName().equalsIgnoreCase(ruleUuid + ".xml"))
        .findFirst().orElse(null);

    private final CodeCoverageCollector collector =
        new CodeCoverageCollector(PROVIDER, EvaluationEnvironment.getRuleRepository()::isMockedRule);
    /**
     * This controller is built on the test's own collector so its coverage can be read back. The
     * one-argument constructor used later gets its reporters from the factory instead.
     */
    private final CodeCoverageController controller =
        new CodeCoveragePublishController(collector, List.of(), new CodeCoverageTelemetry());

    @Test
    void collectsCoverageOfEvaluatedNodes() throws Exception {
        Tree tree = parse(load("formatGreeting"));
        AppianScriptContext context = ruleContext("formatGreeting");
        // The engine evaluates the local variable and the condition, but not the result strings
        controller.storeCoverageInfoForLine(tree, context);
        controller.storeCoverageInfoForLine(tree.getBody()[0], context);
        Tree ifCall = tree.getBody()[1];
        controller.storeCoverageInfoForLine(ifCall, context);
        controller.storeCoverageInfoForLine(ifCall.getBody()[0], context);

        // Coverage is keyed by the lower-cased rule name, while the UUID keeps the prefix, also
        // lower-cased.
        CodeCoverage coverage = collector.getCoverage().get("formatgreeting");
        assertEquals("system_sysrules_formatgreeting", coverage.getRuleUuid());
        assertEquals("greetings-lib", coverage.getPackageName());
        assertEquals(List.of(6, 7, 8, 9, 10, 11), coverage.getCoverableLines());
        assertEquals(List.of(6, 7, 8, 9), coverage.getCoveredLines());
        assertEquals(List.of(10, 11), coverage.getUncoveredLines());
    }

    @Test
    void writesEachReportThatTheFactoryPicks() throws Exception {
        File reportDir = new File("build/sail-code-coverage/report/publishTest");
        File jsonFile = new File("build/sail-code-coverage/json/covered-publishTest.json");
        // Both outputs live at fixed paths under build/, so stale files from earlier runs are
        // removed before existence is asserted.
        FileUtils.deleteDirectory(reportDir);
        Files.deleteIfExists(jsonFile.toPath());
        Tree tree = parse(load("isAdult"));

        CodeCoverageController htmlController = new CodeCoveragePublishController(PROVIDER);
        htmlController.storeCoverageInfoForLine(tree, ruleContext("isAdult"));
        htmlController.writeCoverage("publishTest");
        assertTrue(new File(reportDir, "genericCoverage.xml").isFile());
        assertTrue(new File(reportDir, "index.html").isFile());
        // With the reporter property unset, the factory picks the Sonarqube generic XML and JaCoCo
        // HTML reports but not JSON.
        assertFalse(jsonFile.exists());

        // The property is set before the controller is built and cleared in finally, so later
        // tests again see the default reporters.
        System.setProperty("com.torneno.testIntegration.sailCodeCoverageReporter", "JSON");
        try {
            CodeCoverageController jsonController = new CodeCoveragePublishController(PROVIDER);
            jsonController.storeCoverageInfoForLine(tree, ruleContext("isAdult"));
            jsonController.writeCoverage("publishTest");
        } finally {
            System.clearProperty("com.torneno.testIntegration.sailCodeCoverageReporter");
        }
        assertTrue(jsonFile.isFile());
    }

    @Test
    void nodesLandOnTheLinesOfTheRuleFile() throws Exception {
        for (String name : List.of("formatGreeting", "isAdult", "orderTotal")) {
            Rule rule = load(name);
            // Every node is handed in, so each rule must reach 100% of its nodes.
            evaluateAll(parse(rule), ruleContext(name));
            String expression = rule.getRuleExpression().getEvaluableExpression();
            List<String> fileLines = Files.readAllLines(PROVIDER.getRuleSourceByUuid("SYSTEM_SYSRULES_" + name).toPath());
            CodeCoverage coverage = collector.getCoverage().get(name.toLowerCase());
            assertEquals(100, coverage.getPercentNodesCovered());
            for (CoverageNode node : coverage.getNodes().keySet()) {
                // The index range is applied to the rule's expression text. Only its first line is
                // kept, so a node spanning several lines, such as a multi-line call, is checked by
                // its opening text.
                String token = expression.substring(node.getBeginIndex(), node.getEndIndex()).split("\n")[0];
                // getLineNumber is 1-based, hence the minus one. The check fails unless node lines
                // are lines of the rule file rather than lines of the expression.
                assertTrue(fileLines.get(node.getLineNumber() - 1).contains(token), token + " on " + node.getLineNumber());
            }
        }
    }

    @Test
    void countsOnlyUnmockedRulesWithSourceFiles(@TempDir Path tempDir) throws Exception {
        Tree tree = parse(load("isAdult"));
        AppianBindings otherBindings = new AppianBindings() { };
        // A null context and bindings that are not rule bindings give no rule to credit.
        controller.storeCoverageInfoForLine(tree, null);
        controller.storeCoverageInfoForLine(tree, new AppianScriptContext(otherBindings, null));
        // Only lambdas stand between this context and the root, so it belongs to no rule
        controller.storeCoverageInfoForLine(tree,
            new AppianScriptContext(new RuleBindings("lambda", "lambda-uuid", true), null));
        // noSuchRule has no source file, since PROVIDER returns null, so it is not counted.
        controller.storeCoverageInfoForLine(tree, ruleContext("noSuchRule"));
        // The mock check asks for the context's own UUID
        EvaluationEnvironment.getRuleRepository().mockRule("mocked-is-adult");
        controller.storeCoverageInfoForLine(tree,
            new AppianScriptContext(new RuleBindings("isAdult", "mocked-is-adult", false), null));
        // A source file outside appian-libraries has no package: the failure is logged, not thrown
        File outside = tempDir.resolve("SYSTEM_SYSRULES_isAdult.xml").toFile();
        FileUtils.copyFile(PROVIDER.getRuleSourceByUuid("system_sysrules_isadult"), outside);
        // The only assertion for this collector is that storing does not throw; the main
        // collector's map stays empty after all six calls.
        new CodeCoveragePublishController(new CodeCoverageCollector(uuid -> outside, uuid -> false), List.of(),
            new CodeCoverageTelemetry()).storeCoverageInfoForLine(tree, ruleContext("isAdult"));

        assertEquals(Map.of(), collector.getCoverage());
    }

    @Test
    void countsLambdasAndLateNodesForTheEnclosingRule() throws Exception {
        Tree tree = parse(load("isAdult"));
        // The lambda's parent chain runs through bindings that are not rule bindings to the
        // isAdult rule, so the lambda's nodes are credited to isAdult.
        AppianScriptContext lambda = new AppianScriptContext(new RuleBindings("lambda", "lambda-uuid", true),
            new AppianScriptContext(new AppianBindings() { }, ruleContext("isAdult")));
        // The first tree seen is the second argument, so the root is a node that was not coverable
        controller.storeCoverageInfoForLine(tree.getBody()[1], lambda);
        controller.storeCoverageInfoForLine(tree, ruleContext("isAdult"));

        CodeCoverage coverage = collector.getCoverage().get("isadult");
        assertEquals(List.of(5, 7), coverage.getCoverableLines());
        assertEquals(List.of(5, 7), coverage.getCoveredLines());
        assertEquals(50, coverage.getPercentNodesCovered());
    }

    private static AppianScriptContext ruleContext(String ruleName) {
        // A root rule context, not a lambda, whose UUID is the prefixed file base name that
        // PROVIDER can resolve.
        return new AppianScriptContext(new RuleBindings(ruleName, "SYSTEM_SYSRULES_" + ruleName, false), null);
    }

    /**
     * Stores the root first and then its children depth-first, the order the engine evaluates in.
     */
    private void evaluateAll(Tree tree, AppianScriptContext context) {
        controller.storeCoverageInfoForLine(tree, context);
        for (Tree child : tree.getBody()) {
            evaluateAll(child, context);
        }
    }

    private static Rule load(String ruleName) throws Exception {
        // The handler is given the prefixed base name and names the rule without the prefix.
        RuleSAXHandler handler = new RuleSAXHandler("SYSTEM_SYSRULES_" + ruleName);
        SAXParserFactory.newInstance().newSAXParser().parse(PROVIDER.getRuleSourceByUuid("SYSTEM_SYSRULES_" + ruleName), handler);
        return handler.getResult();
    }

    private static Tree parse(Rule rule) {
        return ParseFactory.create(rule.getRuleExpression()).getParseTree();
    }
}
