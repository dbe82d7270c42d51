/*
 * Static helpers that tie evaluated expression trees to a rule's source file. They find the
 * nearest non-lambda rule bindings up the script-context chain for the rule's name and uuid, and
 * locate the zero-based line where a rule file's CDATA definition opens. They also flatten a
 * parsed tree into CoverageNodes, whose lines are shifted by a start line such as that one, and
 * extract a package name from a system-rule path.
 */
package com.torneno.coverage.services;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.bind.RuleBindings;
import com.torneno.coverage.CoverageNode;
import com.torneno.coverage.exceptions.CodeCoverageControllerException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CodeCoverageUtils {
    private CodeCoverageUtils() { }
    /**
     * matches() needs the whole line, so "  <definition> <![CDATA[ " qualifies but a line with
     * expression text after the CDATA opener does not.
     */
    private static final Pattern BEGIN_DEFINITION = Pattern.compile("^\\s*<definition>\\s*<!\\[CDATA\\[\\s*");
    /**
     * Used only to name the marker in the not-found error message.
     */
    private static final String SIMPLIFIED_DEFINITION = "<definition><![CDATA[";
    /**
     * For ".../appian-libraries/foo/src/appianApp/bar/SYSTEM_SYSRULES_x", group 1 is "foo" and
     * group 2 is "bar".
     */
    private static final Pattern RULE_PACKAGE_REGEX = Pattern.compile("appian-libraries/(.+)/src/appianApp/(.+)/SYSTEM_SYSRULES_");


    public static Optional<String> getRuleName(AppianScriptContext scriptContext) {
        return getRuleBindings(scriptContext).map(RuleBindings::getRuleName);
    }

    public static Optional<String> getRuleUuid(AppianScriptContext scriptContext) {
        return getRuleBindings(scriptContext).map(RuleBindings::getRuleUuid);
    }

    /**
     * Climbs parent contexts, skipping non-rule bindings and lambda rule bindings, and returns
     * empty once the chain ends without a match.
     */
    private static Optional<RuleBindings> getRuleBindings(AppianScriptContext scriptContext) {
        while (scriptContext != null) {
            AppianBindings bindings = scriptContext.getBindings();
            if(bindings instanceof RuleBindings ruleBindings) {
                if(!ruleBindings.isLambda()) {
                    return Optional.of(ruleBindings);
                }
            }
            scriptContext = scriptContext.getAppianScriptParent();
        }
        return Optional.empty();
    }

    public static int getFirstSailLineNumberInFile(File file) {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            // Zero-based index of the first line that opens the rule definition
            int lineNumber = 0;
            // The counter advances in the update clause, so a match on the file's first line
            // returns 0.
            for (String line = reader.readLine(); line != null; line = reader.readLine(), lineNumber++) {
                if (BEGIN_DEFINITION.matcher(line).matches()) {
                    return lineNumber;
                }
            }
        } catch (IOException e) {
            throw new CodeCoverageControllerException(String.format("Error reading system rule %s", file.getName()), e);
        }
        // Reached only when the whole file was read without a matching line.
        throw new CodeCoverageControllerException(String.format("Unable to find %s in file %s", SIMPLIFIED_DEFINITION,
                file.getName()));
    }


    /**
     * Walks the tree breadth-first. Each node with source text becomes a CoverageNode whose line
     * is its tree line plus startLine, with a span from its lexical index to index plus length.
     * startLine is unboxed in that addition, so it must not be null when any node has a source.
     */
    public static Set<CoverageNode> getCoverableNodes(Tree tree, Integer startLine) {
        Set<CoverageNode> coverableNodes = new HashSet<>();
        Queue<Tree> queue = new LinkedList<>();
        queue.add(tree);
        while (!queue.isEmpty()) {
            Tree parent = queue.poll();
            TokenText parentSource = parent.getSource();
            // Nodes without source text add no entry, but their children are still queued.
            if (parentSource != null) {
                coverableNodes.add(new CoverageNode(parentSource.getLine() + startLine,
                        parentSource.getLexicalIndex(),
                        (parentSource.getLexicalIndex() + parentSource.length())));
            }
            // A null or empty body marks a leaf.
            if (parent.getBody() != null && parent.getBody().length != 0) {
                queue.addAll(Arrays.asList(parent.getBody()));
            }
        }
        return coverableNodes;
    }

    public static String getPackageNameForSystemRule(String absolutePath) {
        Matcher matcher = RULE_PACKAGE_REGEX.matcher(absolutePath);
        // find() searches anywhere in the path, so any prefix before appian-libraries is allowed.
        if (!matcher.find()) {
            throw new IllegalStateException(String.format(
                    "System rule at path '%s' does not match regex %s", absolutePath, RULE_PACKAGE_REGEX));
        }

        return matcher.group(1);
    }
}
