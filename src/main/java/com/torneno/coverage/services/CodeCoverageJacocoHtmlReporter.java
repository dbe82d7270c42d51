package com.torneno.coverage.services;

import com.torneno.coverage.CodeCoverage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.jacoco.core.analysis.IBundleCoverage;
import org.jacoco.report.FileMultiReportOutput;
import org.jacoco.report.IReportVisitor;
import org.jacoco.report.html.HTMLFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes a JaCoCo HTML report whose source pages are the rule XML files.
 */
public class CodeCoverageJacocoHtmlReporter implements CodeCoverageReporter {

  private static final Logger LOG = LoggerFactory.getLogger(CodeCoverageJacocoHtmlReporter.class);
  /**
   * This is the same default base directory as the Sonarqube reporter, so a test's HTML report and
   * its genericCoverage.xml share one folder.
   */
  private static final String REPORT_COVERAGE_DIR = "build/sail-code-coverage/report";
  private final String baseDir;
  private final CodeCoverageJacocoBundleBuilder builder;

  public CodeCoverageJacocoHtmlReporter() {
    this(REPORT_COVERAGE_DIR, new CodeCoverageJacocoBundleBuilder());
  }

  public CodeCoverageJacocoHtmlReporter(String baseDir, CodeCoverageJacocoBundleBuilder builder) {
    this.baseDir = baseDir;
    this.builder = builder;
  }

  /**
   * Gets the file for a given test name
   * This is the same file that we will pass to writeReport
   */
  @Override
  public File getFileForTest(String testName) {
    // This returns a directory, and the report's index.html is written inside it.
    return new File(baseDir, testName);
  }

  /**
   * Writes the coverage report to the given reportDir
   * Should be found in index.html under that directory
   *
   * The report requires all the rules that were covered so it can show uncovered lines
   */
  @Override
  public void writeReport(File reportDir, Map<String, CodeCoverage> coverage) {
    // The locator is built from the same coverage map, so every UUID in the bundle can be resolved
    // to a file.
    writeReport(reportDir, coverage, new CodeCoverageSystemRuleSourceFileLocator(coverage));
  }

  public void writeReport(File reportDir, Map<String, CodeCoverage> coverage, CodeCoverageSystemRuleSourceFileLocator locator) {
    IBundleCoverage bundle = builder.buildJacocoBundle(coverage);
    // If there is no coverage, or no rule has any nodes, nothing is written and no directory is
    // created.
    if (!bundle.containsCode()) {
      return; // if it doesn't contain any code, then we can't report anything
    }

    // Create a concrete report visitor. In this case we use the defaults
    HTMLFormatter htmlFormatter = new HTMLFormatter();

    try {
      IReportVisitor visitor =
          htmlFormatter.createVisitor(new FileMultiReportOutput(reportDir));

      // No session or execution data is recorded, so the report info is empty
      visitor.visitInfo(new ArrayList<>(), new ArrayList<>());

      // Populate the report structure with the bundle coverage information.
      // Call visitGroup if you need groups in your report.
      visitor.visitBundle(bundle, locator);

      // Signal end of structure information to allow report to write all
      // information out
      visitor.visitEnd();
    } catch (IOException e) {
      // I/O errors are logged rather than thrown, so a partly written report may remain.
      LOG.error("SAIL Coverage HTML Reporting for {} was unsuccessful due to error: ", reportDir, e);
    }
  }
}
