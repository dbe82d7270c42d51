/*
 * Builds a CodeCoverage record that lists the coverable nodes of one system rule, starting from
 * the path of that rule's XML definition. The public method reads the file into a Rule with a SAX
 * parser, then parses the rule's expression, wrapped in parentheses, into a tree. It passes the
 * lower-cased rule name, the path and the tree to the private overload, which derives the UUID,
 * package, XML line offset and node set. Read, parse and build failures are logged and give a null
 * result instead of an exception.
 */
package com.torneno.coverage.services;

import com.torneno.core.expr.Expression;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.ruleprovider.RuleSAXHandler;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.core.expr.rule.Rule;
import com.torneno.coverage.CodeCoverage;
import com.torneno.coverage.CoverageNode;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class CodeCoverageCoverableCollector {

    private static final Logger LOG = LoggerFactory.getLogger(CodeCoverageCoverableCollector.class);

    /*
     * Gets all "coverable" lines for a system rule file path
     * Returns null if unable to read in any way
     *
     * NOTE:
     * The file must be the system rule xml file, since the rule expression
     * is read from the parsed rule definition.
     */
    public CodeCoverage collectRuleCoverableLines(Path ruleXmlPath) {
        // loadRuleFromXmlFile has already logged the cause, so a null here only ends this call; it
        // means the file could not be opened or parsed.
        Rule rule = loadRuleFromXmlFile(ruleXmlPath);
        if (rule == null) {
            return null;
        }
        try {
            // Parsing runs inside the try, so a malformed expression is logged with the rule name
            // and becomes a null result rather than escaping to the caller.
            Tree tree = ParseFactory.create(getWrappedExpression(rule)).getParseTree();
            // The name is lower-cased to match the keys that CodeCoverageRuleSourceFileProvider
            // lowers before its lookup, and the UUID that is built from it.
            return collectRuleCoverableLines(rule.getName().toLowerCase(), ruleXmlPath, tree);
        } catch (Exception e) {
            LOG.error("Unable to collect coverable lines for rule {} from {}", rule.getName(), ruleXmlPath, e);
            return null;
        }
    }

    private Expression getWrappedExpression(Rule rule) {
        // Wraps a non-empty expression in parentheses before parsing
        String expression = rule.getRuleExpression().getEvaluableExpression();
        // A null or empty expression becomes an empty stored form; otherwise "a + b" becomes "(a +
        // b)".
        String wrappedExpressionAsString = Strings.isNullOrEmpty(expression) ? "" : "(" + expression + ")";
        return Expression.fromStoredForm(wrappedExpressionAsString);
    }

    private Rule loadRuleFromXmlFile(Path ruleXmlPath) {
        String fileName = ruleXmlPath.getFileName().toString();
        // try-with-resources closes the stream even when parsing fails and null is returned.
        try (InputStream stream = new FileInputStream(ruleXmlPath.toFile())) {
            return parseSystemRuleXml(stream, fileName);
        } catch (IOException e) {
            LOG.error("Unable to load rule {} from {}", fileName, ruleXmlPath, e);
            return null;
        }
    }

    private Rule parseSystemRuleXml(InputStream stream, String fileName) {
        final SAXParserFactory saxParserFactory = SAXParserFactoryHolder.saxParserFactory;
        try {
            SAXParser saxParser = saxParserFactory.newSAXParser();
            // The handler gets the file name without its extension, e.g. "myRule.xml" gives
            // "myRule".
            RuleSAXHandler saxHandler = new RuleSAXHandler(FilenameUtils.getBaseName(fileName));
            saxParser.parse(stream, saxHandler);
            return saxHandler.getResult();
        } catch (ParserConfigurationException | SAXException | IOException e) {
            LOG.error("Could not parse system rule XML {}", fileName, e);
            return null;
        }
    }

    @SuppressWarnings({"ConstantConditions"})
    private CodeCoverage collectRuleCoverableLines(String ruleName, Path ruleXmlPath, Tree sailExpressionTree) {
        // The UUID is built the same way as in CodeCoverageCollector.addCoverage, e.g. rule "foo"
        // gives "system_sysrules_foo", so records from either path describe a rule identically.
        String ruleUuid = "system_sysrules_" + ruleName;
        String filePath = ruleXmlPath.toAbsolutePath().toString();
        String packageName = CodeCoverageUtils.getPackageNameForSystemRule(filePath);
        // The offset is the file line where the SAIL expression starts, and it is passed to
        // getCoverableNodes. addCoverage adds the same offset to token lines, so both sets of
        // nodes refer to lines in the XML file.
        final int ruleSourceFileXmlLineOffset = CodeCoverageUtils.getFirstSailLineNumberInFile(ruleXmlPath.toFile());
        final Set<CoverageNode> coverableNodes = CodeCoverageUtils.getCoverableNodes(sailExpressionTree, ruleSourceFileXmlLineOffset);
        return new CodeCoverage(ruleName, ruleUuid, packageName, filePath, ruleSourceFileXmlLineOffset, coverableNodes);
    }

    /**
     * The holder is initialised by the JVM on first use of saxParserFactory, so the factory is
     * created lazily and only once, without explicit locking.
     */
    private static final class SAXParserFactoryHolder {

        private static final SAXParserFactory saxParserFactory = initSaxFactory();

        private static SAXParserFactory initSaxFactory() {
            try {
                SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
                saxParserFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                // With DOCTYPE declarations disallowed, a rule file that contains one fails in
                // parse with a SAXException, which parseSystemRuleXml logs before it returns null.
                saxParserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                return saxParserFactory;
            } catch (Exception e) {
                // This runs during class initialisation, so the failure reaches the first caller
                // as an ExceptionInInitializerError, which the catch blocks in this class do not
                // handle.
                throw new IllegalStateException("Could not initialize SAXParserFactory", e);
            }
        }
    }
}
