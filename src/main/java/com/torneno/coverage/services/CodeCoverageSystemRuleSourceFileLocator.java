/*
 * Gives JaCoCo's report the text of each rule source file so that source lines can be shown. The
 * file name JaCoCo asks for is the rule UUID set in the bundle, and the provider resolves it to
 * the path stored in the coverage map. Lookup and open failures are logged and return null, which
 * JaCoCo takes to mean the source is unavailable.
 */
package com.torneno.coverage.services;

import com.torneno.coverage.CodeCoverage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.jacoco.report.ISourceFileLocator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodeCoverageSystemRuleSourceFileLocator implements ISourceFileLocator {

  private static final Logger LOG = LoggerFactory.getLogger(CodeCoverageSystemRuleSourceFileLocator.class);

  private final CodeCoverageRuleSourceFileProvider ruleSourceFileProvider;

  public CodeCoverageSystemRuleSourceFileLocator(Map<String, CodeCoverage> coverages) {
    this(new CodeCoverageRuleSourceFileProvider(coverages));
  }

  public CodeCoverageSystemRuleSourceFileLocator(CodeCoverageRuleSourceFileProvider ruleSourceFileProvider) {
    this.ruleSourceFileProvider = ruleSourceFileProvider;
  }

  public Reader getSourceFile(String packageName, String fileName) {
    // The package name is ignored; the file name alone identifies the rule.
    InputStream in = this.getSourceStream(fileName);
    if (in == null) {
      return null;
    } else {
      return new InputStreamReader(in, StandardCharsets.UTF_8);
    }
  }

  public int getTabWidth() {
    // fixed tab width used when rendering the source
    return 4;
  }

  /**
   * The argument is the rule UUID. The catch turns the provider's IllegalArgumentException for a
   * bad prefix, or IllegalStateException for a rule with no coverage, into a logged null.
   */
  protected InputStream getSourceStream(String ruleName) {
    File ruleFile;
    try {
      ruleFile = ruleSourceFileProvider.getSystemRuleFile(ruleName);
    } catch (Exception e) {
      LOG.error("Could not get system rule file for rule '{}'", ruleName, e);
      return null;
    }
    if (ruleFile == null) {
      return null;
    }
    try {
      // The stream is left open and handed, wrapped in a reader, to the caller.
      return new FileInputStream(ruleFile);
    } catch (IOException e) {
      LOG.error("Could not get system rule file for rule '{}' from file '{}'", ruleName, ruleFile, e);
      return null;
    }
  }
}
