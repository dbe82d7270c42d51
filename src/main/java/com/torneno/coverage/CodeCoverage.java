/*
 * Holds one rule's coverage. The constructor marks every given node UNCOVERED and records each
 * node's line as coverable; addNodeCoverage then marks nodes COVERED and records their lines as
 * covered. Node figures come from the node-to-status map, and line figures come from the two
 * sorted line sets, so a line counts as covered once any node on it is hit. Lines are handed out
 * as immutable list copies, and the map as an unmodifiable view.
 */
package com.torneno.coverage;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a place holder for code coverage data via {@link CoverageStatus} for each {@link CoverageNode} in a rule.
 * When initialized all nodes are "{@link CoverageStatus#UNCOVERED}".
 */
public class CodeCoverage implements Serializable {
    private static final Logger LOG = LoggerFactory.getLogger(CodeCoverage.class);

    private final String ruleName;
    private final String ruleUuid;
    private final String packageName;
    private final String filePath;
    private final int ruleSourceFileXmlLineOffset;
    /**
     * Keyed by node equality (line, begin and end index), so duplicate nodes passed to the
     * constructor collapse into one entry.
     */
    private final Map<CoverageNode, CoverageStatus> nodes;
    /**
     * TreeSet keeps the line numbers ascending, and the list getters below pass that order on.
     */
    private final Set<Integer> coveredLines = new TreeSet<>();
    private final Set<Integer> coverableLines = new TreeSet<>();

    public CodeCoverage(
        String ruleName,
        String ruleUuid,
        String packageName,
        String filePath,
        int ruleSourceFileXmlLineOffset,
        Iterable<CoverageNode> nodes
    ) {
        this.ruleName = ruleName;
        this.ruleUuid = ruleUuid;
        this.filePath = filePath;
        this.ruleSourceFileXmlLineOffset = ruleSourceFileXmlLineOffset;
        this.packageName = packageName;
        this.nodes = new HashMap<>();
        for (CoverageNode node : nodes) {
            this.nodes.put(node, CoverageStatus.UNCOVERED);
            coverableLines.add(node.getLineNumber());
        }
    }

    public void addNodeCoverage(CoverageNode node) {
        // A node not given to the constructor is still recorded: it becomes a new map entry and
        // its line becomes coverable, so it counts in both the numerator and the denominator of
        // the percentages.
        if (!nodes.containsKey(node)) {
            LOG.warn("Processed uncoverable node at line {} in rule {}", node.getLineNumber(), this.ruleUuid);
            coverableLines.add(node.getLineNumber());
        }

        nodes.put(node, CoverageStatus.COVERED);
        coveredLines.add(node.getLineNumber());
    }

    public String getRuleName(){
        return this.ruleName;
    }

    public String getRuleUuid(){ return this.ruleUuid; }

    public String getFilePath() {
        return filePath;
    }

    public int getRuleSourceFileXmlLineOffset() {
        return ruleSourceFileXmlLineOffset;
    }

    public List<Integer> getCoverableLines() {
        return ImmutableList.copyOf(coverableLines);
    }

    public List<Integer> getCoveredLines() {
        return ImmutableList.copyOf(coveredLines);
    }

    public List<Integer> getUncoveredLines() {
        // Set difference over the sorted sets; with coverable [3, 5] and covered [3] this yields
        // [5].
        return ImmutableList.copyOf(Sets.difference(coverableLines, coveredLines));
    }

    public int getPercentNodesCovered () {
        int coveredNodes = (int) nodes.entrySet().stream()
                .filter(node -> node.getValue() == CoverageStatus.COVERED)
                .count();
        int coverableNodes = nodes.size();
        // Integer division truncates, so 1 covered node of 3 gives 100 / 3 = 33; an empty map
        // makes the divisor zero, and the division throws ArithmeticException.
        return coveredNodes * 100 / coverableNodes;
    }

    public int getPercentLinesCovered() {
        return coveredLines.size() * 100 / coverableLines.size();
    }

    public String getPackageName() {
        return packageName;
    }

    public Map<CoverageNode, CoverageStatus> getNodes() {
        return Collections.unmodifiableMap(nodes);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CodeCoverage that)) {
            return false;
        }
        // Compares the mutable coverage state too, so two objects for the same rule stop being
        // equal once their covered nodes differ.
        return Objects.equals(ruleName, that.ruleName)
            && Objects.equals(ruleUuid, that.ruleUuid)
            && Objects.equals(ruleSourceFileXmlLineOffset, that.ruleSourceFileXmlLineOffset)
            && Objects.equals(nodes, that.nodes)
            && Objects.equals(packageName, that.packageName)
            && Objects.equals(filePath, that.filePath)
            && Objects.equals(coverableLines, that.coverableLines)
            && Objects.equals(coveredLines, that.coveredLines);
    }

    @Override
    public final int hashCode() {
        // Hashes the same mutable fields as equals, so the hash changes after addNodeCoverage.
        return Objects.hash(
                ruleName,
                ruleUuid,
                ruleSourceFileXmlLineOffset,
                nodes,
                packageName,
                filePath,
                coverableLines,
                coveredLines);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("ruleName", ruleName)
                .add("ruleUuid", ruleUuid)
                .add("packageName", packageName)
                .add("filePath", filePath)
                .add("ruleSourceFileXmlLineOffset",  ruleSourceFileXmlLineOffset)
                .add("nodes",  nodes)
                .add("coveredLines",  coveredLines)
                .add("coverableLines", coverableLines)
                .toString();
    }
}
