/*
 * Builds the Sonarqube generic coverage report object: one file entry per rule record, holding one
 * line entry per coverage node, marked covered only when the node's status is COVERED.
 */
package com.torneno.coverage.services;

import com.torneno.coverage.CodeCoverage;
import com.torneno.coverage.CoverageNode;
import com.torneno.coverage.CoverageStatus;

import java.util.Map;

public class CodeCoverageSonarqubeGenericReportBuilder {

  SQCodeCoverageReport buildSonarqubeReport(Map<String, CodeCoverage> coverage) {
    return buildCoverageReportingFile(coverage);
  }


  private SQCodeCoverageReport buildCoverageReportingFile(Map<String, CodeCoverage> coverage) {
    SQCodeCoverageReport report = new SQCodeCoverageReport();

    coverage.values().forEach(fileCoverage -> updateReportFile(fileCoverage, report));
    return report;
  }

  /**
   * The path is cut at the first "/appian-libraries/"; the +1 drops the leading slash. For
   * example, "/x/appian-libraries/p/r.xml" gives "appian-libraries/p/r.xml", and paths without
   * that folder are returned unchanged.
   */
  String asRelativeAePath(String filepath) {
    String appianLibsFolder = "/appian-libraries/";
    if (filepath.contains(appianLibsFolder)) {
        return filepath.substring(filepath.indexOf(appianLibsFolder) + 1);
      }
    return filepath;
  }

  private SQCodeCoverageReport updateReportFile(CodeCoverage fileCoverage, SQCodeCoverageReport report) {
    String relativePath = asRelativeAePath(fileCoverage.getFilePath());
    SQCodeCoverageFile file = new SQCodeCoverageFile(relativePath);
    Map<CoverageNode, CoverageStatus> nodes = fileCoverage.getNodes();
    // Several nodes on one line each add their own entry with the same line number.
    nodes.forEach((key, value) -> {
      boolean covered = value == CoverageStatus.COVERED;
      file.addLine(new LineToCover(String.valueOf(key.getLineNumber()), covered));
    });
    report.addFile(file);
    return report;
  }
}
