/*
 * Gathers coverage while expressions are evaluated and publishes it at the end of a test.
 * storeCoverageInfoForLine feeds each evaluated tree to the collector. writeCoverage takes the
 * collected map, has every reporter write it to its own file for the test, and then hands it to
 * telemetry.
 */
package com.torneno.coverage.controllers;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.portable.environment.RuleSourceFileProvider;
import com.torneno.coverage.CodeCoverage;
import com.torneno.coverage.CodeCoverageTelemetry;
import com.torneno.coverage.services.CodeCoverageCollector;
import com.torneno.coverage.services.CodeCoverageReporter;
import com.torneno.coverage.services.CodeCoverageReporterFactory;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects coverage of evaluated {@link Tree} objects.
 * Will write files and send information to telemetry.
 */
public class CodeCoveragePublishController implements CodeCoverageController {
    private static final Logger LOG = LoggerFactory.getLogger(CodeCoveragePublishController.class);
    private final CodeCoverageCollector codeCoverageCollector;
    private final List<CodeCoverageReporter> codeCoverageReporters;
    private final CodeCoverageTelemetry codeCoverageTelemetry;

    /**
     * The mock check is a lambda, so the rule repository is looked up from EvaluationEnvironment
     * on each call rather than once here.
     */
    public CodeCoveragePublishController(RuleSourceFileProvider ruleSourceFileProvider) {
        this(
            new CodeCoverageCollector(
                ruleSourceFileProvider,
                ruleUuid -> EvaluationEnvironment.getRuleRepository().isMockedRule(ruleUuid)
            ),
            new CodeCoverageReporterFactory().buildReporters(),
            new CodeCoverageTelemetry()
        );
    }

    public CodeCoveragePublishController(CodeCoverageCollector codeCoverageCollector,
        List<CodeCoverageReporter> codeCoverageReporters, CodeCoverageTelemetry codeCoverageTelemetry) {
        this.codeCoverageCollector = codeCoverageCollector;
        // Wrapped rather than copied, so the list cannot be changed through this class, but
        // changes the caller makes remain visible.
        this.codeCoverageReporters = Collections.unmodifiableList(codeCoverageReporters);
        this.codeCoverageTelemetry = codeCoverageTelemetry;
    }

    @Override
    public void storeCoverageInfoForLine(Tree tree, AppianScriptContext scriptContext) {
        // Any exception from collection is logged and swallowed, so a coverage failure does not
        // interrupt the evaluation that reported the line.
        try {
            codeCoverageCollector.addCoverage(tree, scriptContext);
        } catch (Exception e) {
            LOG.error("Unable to store code coverage for {}", tree, e);
        }
    }

    @Override
    public void writeCoverage(String testName) {
        Map<String, CodeCoverage> coverage = codeCoverageCollector.getCoverage();

        // Every reporter receives the same map, and each chooses its own file from the test name.
        for (CodeCoverageReporter codeCoverageReporter : codeCoverageReporters) {
            File reportFile = codeCoverageReporter.getFileForTest(testName);
            codeCoverageReporter.writeReport(reportFile, coverage);
        }

        codeCoverageTelemetry.send(coverage, testName);
    }
}
