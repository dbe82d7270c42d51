/*
 * Writes the coverage map as pretty-printed JSON, with one file per test under a fixed directory
 * relative to the working directory.
 */
package com.torneno.coverage.services;

import com.torneno.coverage.CodeCoverage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodeCoverageJsonReporter implements CodeCoverageReporter {

    private static final Logger LOG = LoggerFactory.getLogger(CodeCoverageJsonReporter.class);
    public static final String JSON_COVERAGE_DIR = "build/sail-code-coverage/json";
    private final Gson gson;

    public CodeCoverageJsonReporter() {
        // With complex map key serialization, Gson writes maps with object keys as arrays of
        // key-value pairs instead of using the key's toString.
        this.gson = new GsonBuilder()
                .setPrettyPrinting()
                .enableComplexMapKeySerialization()
                .create();
    }

    /**
     * Returns the JSON file
     */
    @Override
    public File getFileForTest(String testName) {
        // For example, test "MyTest" maps to build/sail-code-coverage/json/covered-MyTest.json.
        return new File(JSON_COVERAGE_DIR, "covered-" + testName + ".json");
    }

    /**
     * Writes the coverage of each rule, keyed by rule name, as JSON
     */
    @Override
    public void writeReport(File reportFile, Map<String, CodeCoverage> coverage) {
        File directory = reportFile.getParentFile();
        // mkdirs returns false when the directory already exists, so the message appears only on
        // first creation.
        if (directory.mkdirs()) {
            LOG.info("Created directories for {}", directory);
        }

        // Files.newOutputStream truncates an existing report. Write errors are logged, not thrown.
        try (OutputStreamWriter writer = new OutputStreamWriter(Files.newOutputStream(reportFile.toPath()), StandardCharsets.UTF_8)){
            this.gson.toJson(coverage, writer);
            writer.flush();
        } catch (IOException e) {
            LOG.error("Couldn't write coverage to {}", reportFile, e);
        }
    }
}
