/*
 * Turns the per-rule coverage map into a JaCoCo bundle that JaCoCo's report formatters can render.
 * Each CodeCoverage becomes one source file, named by its rule UUID and grouped into a package by
 * its package name. Packages carry no class coverage, so all totals come from source-file line
 * counters. Each node adds one instruction to its line: missed when UNCOVERED, covered otherwise,
 * with no branches.
 */
package com.torneno.coverage.services;

import com.torneno.coverage.CodeCoverage;
import com.torneno.coverage.CoverageNode;
import com.torneno.coverage.CoverageStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jacoco.core.analysis.IBundleCoverage;
import org.jacoco.core.analysis.IClassCoverage;
import org.jacoco.core.analysis.IPackageCoverage;
import org.jacoco.core.analysis.ISourceFileCoverage;
import org.jacoco.core.internal.analysis.BundleCoverageImpl;
import org.jacoco.core.internal.analysis.CounterImpl;
import org.jacoco.core.internal.analysis.PackageCoverageImpl;
import org.jacoco.core.internal.analysis.SourceFileCoverageImpl;

class CodeCoverageJacocoBundleBuilder {
  IBundleCoverage buildJacocoBundle(Map<String, CodeCoverage> coverage) {
    return new BundleCoverageImpl("SAIL Code Coverage", buildPackageCoverage(coverage));
  }

  /**
   * Yields one package per distinct package name, with all of that package's source files.
   */
  private Collection<IPackageCoverage> buildPackageCoverage(Map<String, CodeCoverage> coverage) {
    return buildPackageSources(coverage)
        .entrySet()
        .stream()
        .map(this::getPackageCoverage)
        .collect(Collectors.toList());
  }

  private Map<String, Collection<ISourceFileCoverage>> buildPackageSources(Map<String, CodeCoverage> coverage) {
    Map<String, Collection<ISourceFileCoverage>> packages = new HashMap<>();

    // Only the values are used; the rule-name keys of the map play no part in grouping.
    coverage.values().forEach(fileCoverage -> {
      String packageName = fileCoverage.getPackageName();
      ISourceFileCoverage sourceFile = createSourceFile(fileCoverage);
      packages
          .computeIfAbsent(packageName, key -> new ArrayList<>())
          .add(sourceFile);
    });

    return packages;
  }

  private PackageCoverageImpl getPackageCoverage(Map.Entry<String, Collection<ISourceFileCoverage>> packageEntry) {
    String packageName = packageEntry.getKey();
    // We don't record covered classes or collect coverage at that level, so we leave this out
    List<IClassCoverage> classes = Collections.emptyList();
    Collection<ISourceFileCoverage> sources = packageEntry.getValue();
    return new PackageCoverageImpl(packageName, classes, sources);
  }

  private ISourceFileCoverage createSourceFile(CodeCoverage fileCoverage) {
    // The rule UUID becomes the source file name. JaCoCo later passes that name to the locator,
    // whose provider rejects names that lack the "system_sysrules_" prefix.
    String name = fileCoverage.getRuleUuid();
    String packageName = fileCoverage.getPackageName();
    SourceFileCoverageImpl sourceFile = new SourceFileCoverageImpl(name, packageName);
    Map<CoverageNode, CoverageStatus> nodes = fileCoverage.getNodes();
    nodes.forEach((key, value) -> {
      if (value == CoverageStatus.UNCOVERED) {
        sourceFile.increment(CounterImpl.COUNTER_1_0, CounterImpl.COUNTER_0_0, key.getLineNumber());
      } else {
        sourceFile.increment(CounterImpl.COUNTER_0_1, CounterImpl.COUNTER_0_0, key.getLineNumber());
      }
    });
    return sourceFile;
  }
}
