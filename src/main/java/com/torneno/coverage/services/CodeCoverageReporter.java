package com.torneno.coverage.services;

import com.torneno.coverage.CodeCoverage;

import java.io.File;
import java.util.Map;

/**
 * Whether getFileForTest returns a directory or a single file depends on the implementation: the
 * HTML reporter returns a directory, while the JSON and Sonarqube reporters return a file.
 */
public interface CodeCoverageReporter {

    /**
     * Returns the location the test will be generated at
     *
     * Given a test name, this should return a File that points
     * to a location on disk that the coverage result may be
     * written to. The test name alone should be guaranteed to
     * produce the same file - so it should be possible to call
     * this method again with the same test name after the test has run
     * and get the same location for the coverage information.
     *
     * This file should not necessarily exist on disk at the time
     * of this call. It should be written by the test in
     * writeReport with the given File.
     */
    File getFileForTest(String testName);

    /**
     * Generates a report for all coverage and flushes it to the given file
     */
    void writeReport(File testSummaryFile, Map<String, CodeCoverage> coverage);
}
