/*
 * Identifies a coverable spot in a rule by line number plus begin and end index. Equality and
 * hashing use all three values, so nodes with equal values match as map keys in CodeCoverage.
 */
package com.torneno.coverage;

import java.util.Objects;

/**
 * A coverable node of a rule, identified by its line number and index range.
 */
public class CoverageNode {
    private final Integer lineNumber;
    private final Integer beginIndex;
    private final Integer endIndex;

    public CoverageNode (Integer lineNumber, Integer beginIndex, Integer endIndex) {
        this.lineNumber = lineNumber;
        this.beginIndex = beginIndex;
        this.endIndex = endIndex;
    }

    /**
     * Unboxes the Integer field, so a node built with a null value throws NullPointerException
     * here and in equals and hashCode, which call these getters.
     */
    public int getLineNumber() {
        return lineNumber;
    }
    public int getBeginIndex() {
        return beginIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CoverageNode that)) {
            return false;
        }
        return Objects.equals(getLineNumber(), that.getLineNumber())
            && Objects.equals(getBeginIndex(), that.getBeginIndex())
            && Objects.equals(getEndIndex(), that.getEndIndex());
    }

    @Override
    public final int hashCode() {
        return Objects.hash(getLineNumber(), getBeginIndex(), getEndIndex());
    }
}
