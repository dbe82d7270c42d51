package com.torneno.coverage.controllers;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Tree;

/**
 * What the expression engine calls: once for each evaluated node, and once after each test.
 */
public interface CodeCoverageController {

    void storeCoverageInfoForLine(Tree tree, AppianScriptContext scriptContext);

    void writeCoverage(String testName);
}
