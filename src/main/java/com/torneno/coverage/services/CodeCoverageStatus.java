/*
 * Coverage is on only when the property equals "true", ignoring case; unset means off.
 */
package com.torneno.coverage.services;

public final class CodeCoverageStatus {

  private CodeCoverageStatus() {}

  public static boolean isCodeCoverageEnabled() {
    return Boolean.parseBoolean(String.valueOf(System.getProperty("com.torneno.testIntegration.sailCodeCoverageEnabled")));
  }
}
