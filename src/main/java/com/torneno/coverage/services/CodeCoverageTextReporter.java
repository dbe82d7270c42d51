/*
 * Writes each test's per-rule coverage to a UTF-8 text file named after the test under a base
 * directory. getFileForTest builds the path, and writeReport fills it with one block per map entry
 * in key order: rule uuid, percentage, covered, coverable and uncovered line lists, then a blank
 * line. If the file cannot be opened, the error is logged and nothing is written.
 */
package com.torneno.coverage.services;

import com.torneno.coverage.CodeCoverage;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes statement coverage of each rule as a plain text report, one file per test
 * under the configured base directory.
 */
public class CodeCoverageTextReporter implements CodeCoverageReporter {

  private static final Logger LOG = LoggerFactory.getLogger(CodeCoverageTextReporter.class);
  /**
   * Relative path, so java.io.File resolves it against the process's current working directory.
   */
  static final String REPORT_COVERAGE_DIR = "build/sail-code-coverage/report";
  private final String baseDir;

  /**
   * Package-private constructor that accepts any base directory; the public one passes
   * REPORT_COVERAGE_DIR.
   */
  CodeCoverageTextReporter(String baseDir) {
    this.baseDir = baseDir;
  }

  public CodeCoverageTextReporter() {
    this(REPORT_COVERAGE_DIR);
  }

  @Override
  public File getFileForTest(String testName) {
    // For example, testName "myTest" gives baseDir/myTest.txt.
    return new File(baseDir, testName + ".txt");
  }

  @Override
  public void writeReport(File reportFile, Map<String, CodeCoverage> coverage) {
    PrintStream writer = getPrintStream(reportFile);

    if (writer == null) {
      return;
    }
    // Sorting by map key makes the block order independent of the map's iteration order.
    coverage.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach( entry -> {
      CodeCoverage value = entry.getValue();
      writer.println("Rule: " + value.getRuleUuid());
      writer.println("Coverage Percentage: " + value.getPercentLinesCovered() + "%");
      List<Integer> coverableLines = value.getCoverableLines();
      List<Integer> coveredLines = value.getCoveredLines();
      List<Integer> uncoveredLines = value.getUncoveredLines();

      // The covered and uncovered lists are printed only when non-empty, but the coverable line is
      // always printed, with nothing after the colon if the list is empty.
      if (!coveredLines.isEmpty()) {
        String coveredStatementLines = coveredLines.stream().map(Object::toString).collect(Collectors.joining(", "));
        writer.println("Covered statement lines: " + coveredStatementLines);
      }
      String coverableStatementLines = coverableLines.stream().map(Object::toString).collect(Collectors.joining(", "));
      writer.println("Coverable statement lines: " + coverableStatementLines);

      if (!uncoveredLines.isEmpty()) {
        String uncoveredStatementLines = uncoveredLines.stream().map(Object::toString).collect(Collectors.joining(", "));
        writer.println("Uncovered statement lines: " + uncoveredStatementLines);
      }

      writer.println();
    });
    // Closing flushes the buffered output to the file.
    writer.close();
  }

  private PrintStream getPrintStream(File file) {
    try {
      // The mkdirs result is ignored, so a failure shows up when the stream is opened. The broad
      // catch also turns a null parent for a bare file name into a logged error.
      file.getParentFile().mkdirs();
      return new PrintStream(file, StandardCharsets.UTF_8.name());
    } catch (Exception e) {
      LOG.error("Cannot write to file {}", file, e);
      return null;
    }
  }
}
