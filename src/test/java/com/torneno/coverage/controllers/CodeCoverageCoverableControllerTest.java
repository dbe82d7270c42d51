/*
 * Checks that CodeCoverageCoverableController writes a text report of coverable, all-uncovered
 * lines for every system rule file under a folder, using the sample rules and a temporary report
 * folder. The controller keeps a static record of what it has written, so a repeated call with the
 * same folder and file writes nothing. Each test therefore clears that record first. The second
 * test walks through the inputs that add no rule: a missing folder, rule files that fail, a rule
 * outside appian-libraries, and a repeat call.
 */
package com.torneno.coverage.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.torneno.coverage.services.CodeCoverageCoverableCollector;
import com.torneno.coverage.services.CodeCoverageTextReporter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CodeCoverageCoverableControllerTest {
    private static final Path SAMPLE_RULES = Paths.get("example/appian-libraries");

    @TempDir
    Path reportDir;
    private CodeCoverageCoverableController controller;

    @BeforeEach
    void setUp() {
        // The record is static and shared by every controller, so without this a write made by
        // another test could suppress one made here.
        CodeCoverageCoverableController.clearPreviouslyWrittenFiles();
        controller = new CodeCoverageCoverableController(new CodeCoverageCoverableCollector(),
            new CodeCoverageTextReporter(), reportDir.toFile());
    }

    @Test
    void writesCoverableLinesOfEveryRuleInFolder() throws Exception {
        // With nothing covered, each rule gets five lines: its UUID, 0%, its coverable lines, the
        // same lines as uncovered, and a blank line. No "Covered statement lines" line appears.
        controller.writeCoverableForSystemRulesInFolder(SAMPLE_RULES, "coverable.txt");

        assertEquals(List.of(
            "Rule: system_sysrules_formatgreeting",
            "Coverage Percentage: 0%",
            "Coverable statement lines: 6, 7, 8, 9, 10, 11",
            "Uncovered statement lines: 6, 7, 8, 9, 10, 11",
            "",
            "Rule: system_sysrules_isadult",
            "Coverage Percentage: 0%",
            "Coverable statement lines: 5, 6, 7",
            "Uncovered statement lines: 5, 6, 7",
            "",
            "Rule: system_sysrules_ordertotal",
            "Coverage Percentage: 0%",
            "Coverable statement lines: 5, 6, 7",
            "Uncovered statement lines: 5, 6, 7",
            ""), Files.readAllLines(reportDir.resolve("coverable.txt")));
    }

    @Test
    void skipsMissingFoldersFoldersAskedTwiceAndRulesThatFail(@TempDir Path rules) throws Exception {
        // A folder that does not exist gives no report file at all, not an empty one.
        controller.writeCoverableForSystemRulesInFolder(rules.resolve("missing"), "missing.txt");
        assertFalse(reportDir.resolve("missing.txt").toFile().exists());

        // The package comes from the folder under appian-libraries, here "lib", so the valid rule
        // must sit in that layout to be reported.
        Path app = Files.createDirectories(rules.resolve("appian-libraries/lib/src/appianApp/app"));
        Files.copy(SAMPLE_RULES.resolve("greetings-lib/src/appianApp/greetings/SYSTEM_SYSRULES_isAdult.xml"),
            app.resolve("SYSTEM_SYSRULES_isAdult.xml"));
        // The if call is never closed, so parsing this definition fails.
        Files.writeString(app.resolve("SYSTEM_SYSRULES_unbalanced.xml"),
            "<rule>\n<definition><![CDATA[\nif(ri!x, 1\n]]></definition>\n</rule>\n");
        Files.writeString(app.resolve("SYSTEM_SYSRULES_noDefinitionLine.xml"),
            "<rule><definition><![CDATA[ri!x]]></definition></rule>\n");
        // This file is not XML, so reading it as a rule fails before any parsing.
        Files.writeString(app.resolve("SYSTEM_SYSRULES_notXml.xml"), "if(ri!x, 1, 2)\n");
        controller.writeCoverableForSystemRulesInFolder(rules, "rules.txt");
        File report = reportDir.resolve("rules.txt").toFile();
        List<String> lines = Files.readAllLines(report.toPath());
        assertEquals("Rule: system_sysrules_isadult", lines.get(0));
        // Five lines are exactly one rule's block, so the three broken files add nothing and do
        // not stop isAdult from being written.
        assertEquals(5, lines.size());

        // A rule file outside appian-libraries has no package
        Files.move(app.resolve("SYSTEM_SYSRULES_isAdult.xml"), rules.resolve("SYSTEM_SYSRULES_isAdult.xml"));
        report.delete();
        // Clearing the record lets the same folder and file name be written again.
        CodeCoverageCoverableController.clearPreviouslyWrittenFiles();
        controller.writeCoverableForSystemRulesInFolder(rules, "rules.txt");
        // The moved rule has no package and is left out. File.length gives 0 for an empty file and
        // for a missing one, so this only proves that no content was written.
        assertEquals(0, report.length());

        report.delete();
        controller.writeCoverableForSystemRulesInFolder(rules, "rules.txt");
        // No clear was made since the last call, so this repeat call writes nothing and the
        // deleted report stays absent.
        assertFalse(report.exists());
    }
}
