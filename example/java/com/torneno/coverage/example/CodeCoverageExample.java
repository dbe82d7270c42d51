package com.torneno.coverage.example;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.RuleBindings;
import com.torneno.core.expr.portable.environment.RuleSourceFileProvider;
import com.torneno.core.expr.portable.ruleprovider.RuleSAXHandler;
import com.torneno.core.expr.rule.Rule;
import com.torneno.coverage.controllers.CodeCoverageController;
import com.torneno.coverage.controllers.CodeCoverageCoverableController;
import com.torneno.coverage.controllers.CodeCoveragePublishController;
import com.torneno.coverage.services.CodeCoverageCoverableCollector;
import com.torneno.coverage.services.CodeCoverageReporter;
import com.torneno.coverage.services.CodeCoverageReporterFactory;
import com.torneno.coverage.services.CodeCoverageStatus;
import com.torneno.coverage.services.CodeCoverageTextReporter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.FilenameUtils;

/**
 * Does the part of the expression engine, which cannot be had here: evaluates the named rules of a
 * folder with the engine stand-in in stubs/, then writes the test's coverage reports and the
 * coverable lines of every rule in the folder.
 * Arguments: the rules folder, the test name, then the names of the rules to evaluate.
 */
public final class CodeCoverageExample {
    private static final String REPORT_DIR = "build/sail-code-coverage/report";
    private static final String COVERABLE_FILE = "coverable.txt";

    private CodeCoverageExample() { }

    public static void main(String[] args) throws Exception {
        if (!CodeCoverageStatus.isCodeCoverageEnabled()) {
            System.out.println("Code coverage is off; turn it on with -Dcom.torneno.testIntegration.sailCodeCoverageEnabled=true");
            return;
        }
        if (args.length < 2) {
            System.out.println("Arguments: <rules folder> <test name> <rule name>...");
            return;
        }
        Path rulesFolder = Paths.get(args[0]);
        String testName = args[1];

        // Rule files by lower-cased base name, which is the UUID that the collector asks for
        Map<String, File> ruleFiles;
        try (Stream<Path> files = Files.walk(rulesFolder)) {
            ruleFiles = files
                .filter(path -> path.getFileName().toString().toLowerCase().matches("system_sysrules_.*\\.xml"))
                .collect(Collectors.toMap(path -> FilenameUtils.getBaseName(path.toString()).toLowerCase(), Path::toFile));
        }
        RuleSourceFileProvider provider = ruleUuid -> ruleFiles.get(ruleUuid.toLowerCase());
        CodeCoverageController controller = new CodeCoveragePublishController(provider);

        for (int i = 2; i < args.length; i++) {
            String ruleUuid = "SYSTEM_SYSRULES_" + args[i];
            File ruleFile = provider.getRuleSourceByUuid(ruleUuid);
            if (ruleFile == null) {
                System.out.println("No file for rule " + args[i] + " in " + rulesFolder + ", skipped");
                continue;
            }
            RuleSAXHandler handler = new RuleSAXHandler(FilenameUtils.getBaseName(ruleFile.getName()));
            SAXParserFactory.newInstance().newSAXParser().parse(ruleFile, handler);
            Rule rule = handler.getResult();
            Tree tree = ParseFactory.create(rule.getRuleExpression()).getParseTree();
            evaluate(controller, tree, new AppianScriptContext(new RuleBindings(rule.getName(), ruleUuid, false), null));
        }
        controller.writeCoverage(testName);

        new CodeCoverageCoverableController(new CodeCoverageCoverableCollector(), new CodeCoverageTextReporter(),
            new File(REPORT_DIR)).writeCoverableForSystemRulesInFolder(rulesFolder, COVERABLE_FILE);

        for (CodeCoverageReporter reporter : new CodeCoverageReporterFactory().buildReporters()) {
            System.out.println("Wrote " + reporter.getFileForTest(testName));
        }
        System.out.println("Wrote " + new File(REPORT_DIR, COVERABLE_FILE));
    }

    /**
     * Hands every node to the controller, root first, as the engine does while it evaluates.
     */
    private static void evaluate(CodeCoverageController controller, Tree tree, AppianScriptContext context) {
        controller.storeCoverageInfoForLine(tree, context);
        for (Tree child : tree.getBody()) {
            evaluate(controller, child, context);
        }
    }
}
