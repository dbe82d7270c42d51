package com.torneno.coverage.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.coverage.CodeCoverage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.management.UnixOperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The reports of the isAdult sample rule, with only its first line (5 of 5, 6, 7) covered.
 */
class CodeCoverageReportersTest {
    private static final Path IS_ADULT =
        Paths.get("example/appian-libraries/greetings-lib/src/appianApp/greetings/SYSTEM_SYSRULES_isAdult.xml");

    @TempDir
    Path reportDir;
    private Map<String, CodeCoverage> coverage;

    @BeforeEach
    void setUp() {
        CodeCoverage isAdult = new CodeCoverageCoverableCollector().collectRuleCoverableLines(IS_ADULT);
        isAdult.getNodes().keySet().stream()
            .filter(node -> node.getLineNumber() == 5)
            .toList()
            .forEach(isAdult::addNodeCoverage);
        // Keyed by the lower-cased rule name, the same key that the publish collector uses.
        coverage = Map.of("isadult", isAdult);
    }

    @Test
    void writesSonarqubeGenericCoverage() throws Exception {
        CodeCoverageSonarqubeXmlReporter reporter =
            new CodeCoverageSonarqubeXmlReporter(reportDir.toString(), new CodeCoverageSonarqubeGenericReportBuilder());
        File file = reporter.getFileForTest("sonar");
        reporter.writeReport(file, coverage);

        String xml = Files.readString(file.toPath());
        assertTrue(xml.contains("<coverage version=\"1\">"), xml);
        // The file path is written from appian-libraries down, not as the full path from the
        // working folder.
        assertTrue(xml.contains("<file path=\"appian-libraries/greetings-lib/src/appianApp/greetings/SYSTEM_SYSRULES_isAdult.xml\">"), xml);
        assertTrue(xml.contains("<lineToCover lineNumber=\"5\" covered=\"true\"/>"), xml);
        assertTrue(xml.contains("<lineToCover lineNumber=\"7\" covered=\"false\"/>"), xml);
        assertFalse(xml.contains("<lineToCover lineNumber=\"6\" covered=\"true\"/>"), xml);
    }

    @Test
    void writesJacocoHtmlWithRuleFilesAsSources() throws Exception {
        CodeCoverageJacocoHtmlReporter reporter =
            new CodeCoverageJacocoHtmlReporter(reportDir.toString(), new CodeCoverageJacocoBundleBuilder());
        // For the HTML reporter the file for a test is a directory, with index.html and one folder
        // for each package.
        File dir = reporter.getFileForTest("html");
        reporter.writeReport(dir, coverage);

        assertTrue(Files.readString(dir.toPath().resolve("index.html")).contains("greetings-lib"));
        String source = Files.readString(dir.toPath().resolve("greetings-lib/system_sysrules_isadult.html"));
        // Source pages are named by the lower-cased UUID. Covered lines carry class "fc",
        // uncovered ones "nc", and the text is HTML-escaped, so ">=" appears as "&gt;=".
        assertTrue(source.contains("<span class=\"fc\" id=\"L5\">and("), source);
        assertTrue(source.contains("<span class=\"nc\" id=\"L7\">  ri!age &gt;= 18"), source);

        reporter.writeReport(reporter.getFileForTest("empty"), Map.of());
        // Empty coverage writes nothing, not even the directory.
        assertFalse(reporter.getFileForTest("empty").exists());
    }

    @Test
    void findsRuleSourcesOnlyForKnownPrefixedUuids() throws Exception {
        CodeCoverageSystemRuleSourceFileLocator locator = new CodeCoverageSystemRuleSourceFileLocator(coverage);
        // The lookup needs the SYSTEM_SYSRULES_ prefix but ignores case. The bare name and an
        // unknown UUID give null.
        assertNotNull(locator.getSourceFile("greetings-lib", "SYSTEM_SYSRULES_isAdult"));
        assertNull(locator.getSourceFile("greetings-lib", "isadult"));
        assertNull(locator.getSourceFile("greetings-lib", "system_sysrules_nosuchrule"));
    }

    @Test
    void writesJson() throws Exception {
        CodeCoverageJsonReporter reporter = new CodeCoverageJsonReporter();
        File file = reporter.getFileForTest("jsonTest");
        // The JSON path is fixed under build/json whatever the argument; the report is then
        // written to the temporary folder under the same name.
        assertEquals(new File("build/sail-code-coverage/json/covered-jsonTest.json"), file);
        file = new File(reportDir.toFile(), file.getName());
        reporter.writeReport(file, coverage);

        JsonObject isAdult = JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject()
            .getAsJsonObject("isadult");
        assertEquals("system_sysrules_isadult", isAdult.get("ruleUuid").getAsString());
        assertEquals("[5]", isAdult.get("coveredLines").toString());
        assertEquals("[5,6,7]", isAdult.get("coverableLines").toString());
        // The JSON lists all seven nodes of isAdult, covered or not.
        assertEquals(7, isAdult.getAsJsonArray("nodes").size());
    }

    @Test
    void writesText() throws Exception {
        CodeCoverageTextReporter reporter = new CodeCoverageTextReporter(reportDir.toString());
        File file = reporter.getFileForTest("text");
        // The cast holds only on JVMs running on Unix-like systems.
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long openFiles = os.getOpenFileDescriptorCount();
        reporter.writeReport(file, coverage);
        // Equal counts before and after the write show that the reporter closed the report file.
        assertEquals(openFiles, os.getOpenFileDescriptorCount(), "the report file is left open");

        // Unlike the coverable report, a report with coverage has a "Covered statement lines"
        // line; one of three lines gives 33%.
        assertEquals(List.of(
            "Rule: system_sysrules_isadult",
            "Coverage Percentage: 33%",
            "Covered statement lines: 5",
            "Coverable statement lines: 5, 6, 7",
            "Uncovered statement lines: 6, 7",
            ""), Files.readAllLines(file.toPath()));
    }

    @Test
    void enablesCoverageOnlyWhenPropertyIsTrue() {
        String property = "com.torneno.testIntegration.sailCodeCoverageEnabled";
        try {
            // Unset means off. Only "true" turns coverage on, in any letter case, so "yes" leaves
            // it off.
            assertFalse(CodeCoverageStatus.isCodeCoverageEnabled());
            System.setProperty(property, "TRUE");
            assertTrue(CodeCoverageStatus.isCodeCoverageEnabled());
            System.setProperty(property, "yes");
            assertFalse(CodeCoverageStatus.isCodeCoverageEnabled());
        } finally {
            // Cleared in finally so that other tests see coverage off.
            System.clearProperty(property);
        }
    }
}
