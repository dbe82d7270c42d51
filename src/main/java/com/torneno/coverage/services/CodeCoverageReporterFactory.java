/*
 * Picks reporters from a system property. The Sonarqube XML reporter is always included, plus JSON
 * when the property equals "json" in any case; otherwise, including when it is unset, HTML is
 * used.
 */
package com.torneno.coverage.services;

import java.util.ArrayList;
import java.util.List;

public class CodeCoverageReporterFactory {
    public List<CodeCoverageReporter> buildReporters() {
        String reporter = System.getProperty("com.torneno.testIntegration.sailCodeCoverageReporter");
        List<CodeCoverageReporter> reporters = new ArrayList<>();
        // The Sonarqube reporter is always added
        reporters.add(new CodeCoverageSonarqubeXmlReporter());
        if ("json".equalsIgnoreCase(reporter)) {
            reporters.add(new CodeCoverageJsonReporter());
        } else {
            // html is the default reporter
            reporters.add(new CodeCoverageJacocoHtmlReporter());
        }
        return reporters;
    }
}
