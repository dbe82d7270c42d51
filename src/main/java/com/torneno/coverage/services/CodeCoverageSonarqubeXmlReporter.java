package com.torneno.coverage.services;

import com.torneno.coverage.CodeCoverage;

import java.io.File;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes a Sonarqube generic coverage XML file for each test.
 */
public class CodeCoverageSonarqubeXmlReporter implements CodeCoverageReporter {

  public static final String REPORT_COVERAGE_DIR = "build/sail-code-coverage/report";
  private static final Logger LOG = LoggerFactory.getLogger(CodeCoverageSonarqubeXmlReporter.class);
  /**
   * Every test folder uses the same file name, so the folder name is what identifies the test.
   */
  static final String GENERIC_COVERAGE_FILE = "genericCoverage.xml";
  private final String baseDir;
  private final CodeCoverageSonarqubeGenericReportBuilder builder;

  public CodeCoverageSonarqubeXmlReporter(String baseDir, CodeCoverageSonarqubeGenericReportBuilder builder) {
    this.baseDir = baseDir;
    this.builder = builder;
  }

  public CodeCoverageSonarqubeXmlReporter() {
    this(REPORT_COVERAGE_DIR, new CodeCoverageSonarqubeGenericReportBuilder());
  }

  /**
   * Gets the file for a given test name
   * This is the same file that we will pass to writeReport
   */
  @Override
  public File getFileForTest(String testName) {
    // each test gets a subfolder named after the test, containing a `genericCoverage.xml`
    return new File(new File(baseDir, testName), GENERIC_COVERAGE_FILE);
  }

  /**
   * Writes the Sonarqube generic coverage report to the given reportFile,
   * creating its parent directory if needed
   */
  @Override
  public void writeReport(File reportFile, Map<String, CodeCoverage> coverage) {
    SQCodeCoverageReport sqCodeCoverageReport = builder.buildSonarqubeReport(coverage);
    // write the file
    try {
      File parentFile = reportFile.getParentFile();
      // A failed mkdirs is only logged. The write that follows then fails with a JAXBException,
      // which is logged too.
      if (!parentFile.exists()) {
        if (!parentFile.mkdirs()) {
          LOG.error("Error creating directory {}", parentFile);
        }
      }
      writeCoverageFile(sqCodeCoverageReport, reportFile);
    } catch(JAXBException e) {
      LOG.error("Error writing generic coverage file", e);
    }
  }

  /**
   * Write the sonarqube coverage object out to XML file
   */
  private void writeCoverageFile(SQCodeCoverageReport report, File filepath) throws JAXBException {
    // A JAXB context is created on every write.
    JAXBContext context = JAXBContext.newInstance(SQCodeCoverageReport.class);
    Marshaller mar = context.createMarshaller();
    mar.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
    // Marshalling to a File replaces any existing content.
    mar.marshal(report, filepath);
  }
}
