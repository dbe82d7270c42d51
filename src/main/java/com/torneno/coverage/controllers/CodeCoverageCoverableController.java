/*
 * Builds a coverable-lines report for the system rule XML files under a folder. It walks the
 * folder for matching files, asks the collector for each file's CodeCoverage, keys the results by
 * rule name, and has the reporter write them to a file under baseDir. A static set of folder and
 * file-name pairs makes repeat calls with a seen pair return early until
 * clearPreviouslyWrittenFiles empties it.
 */
package com.torneno.coverage.controllers;

import com.torneno.coverage.CodeCoverage;
import com.torneno.coverage.services.CodeCoverageCoverableCollector;
import com.torneno.coverage.services.CodeCoverageReporter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes a report of the coverable lines of code.
 */
public class CodeCoverageCoverableController {
    private static final Logger LOG = LoggerFactory.getLogger(CodeCoverageCoverableController.class);

    /**
     * The folder and file pairs already written. This set is static and shared by every instance.
     */
    private static final Set<Map.Entry<Path, String>> previouslyWrittenFiles = new HashSet<>();

    private final CodeCoverageCoverableCollector collector;
    private final CodeCoverageReporter reporter;
    private final File baseDir;

    public CodeCoverageCoverableController(
            CodeCoverageCoverableCollector collector,
            CodeCoverageReporter reporter,
            File baseDir) {
        this.collector = collector;
        this.reporter = reporter;
        this.baseDir = baseDir;
    }

    /**
     * Writes a report of the coverable lines of code in the given folder to the given file.
     *
     * @param systemRulesFolder The folder with a deployment's system rules
     * @param fileToWrite The name of the file to write the coverable report to.
     */
    public void writeCoverableForSystemRulesInFolder(Path systemRulesFolder, String fileToWrite) {
        if (previouslyWrittenFiles.contains(Map.entry(systemRulesFolder, fileToWrite))) {
            return;
        }

        // The pair is recorded before any work, so a later call with it returns early even if this
        // call found no rules and wrote nothing.
        previouslyWrittenFiles.add(Map.entry(systemRulesFolder, fileToWrite));

        List<Path> systemRules = getSailRulesInFolder(systemRulesFolder);
        if (systemRules.isEmpty()) return;

        // Null results from the collector are dropped; toMap throws IllegalStateException if two
        // collected rules share a name.
        Map<String, CodeCoverage> systemRuleCoverable = systemRules.stream()
                .map(collector::collectRuleCoverableLines)
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(CodeCoverage::getRuleName, Function.identity()));

        reporter.writeReport(new File(baseDir, fileToWrite), systemRuleCoverable);
    }

    /**
     * Package-private reset of the shared set, letting a pair be written again.
     */
    static void clearPreviouslyWrittenFiles() {
        previouslyWrittenFiles.clear();
    }

    private List<Path> getSailRulesInFolder(Path directory) {
        // A missing folder is logged at info and treated as holding no rules rather than as an
        // error.
        if (!directory.toFile().exists()) {
            LOG.info("Couldn't get system rules from folder '{}' because it doesn't exist", directory);
            return Collections.emptyList();
        }

        try (Stream<Path> filesStream = Files.walk(directory)) {
            return filesStream
                    .filter(path -> {
                        // Lower-casing makes the match case-insensitive, so SYSTEM_SYSRULES_X.XML
                        // is kept, while names starting with system_sysrules_folder are left out.
                        String filename = path.getFileName().toString().toLowerCase();
                        return filename.startsWith("system_sysrules_") &&
                                !filename.startsWith("system_sysrules_folder") &&
                                filename.endsWith(".xml");
                    })
                    .collect(Collectors.toList());

        } catch (IOException e) {
            // An I/O failure during the walk is logged and also yields an empty list, so the
            // caller returns without writing.
            LOG.error("Couldn't get system rules from folder {}", directory, e);
            return Collections.emptyList();
        }
    }
}
