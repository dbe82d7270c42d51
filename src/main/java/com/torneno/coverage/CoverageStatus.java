package com.torneno.coverage;

/**
 * Whether or not coverage is covered in a certain rule.
 */
public enum CoverageStatus {
    /**
     * CodeCoverage starts every node UNCOVERED and only ever moves it to COVERED.
     */
    COVERED,
    UNCOVERED
}
