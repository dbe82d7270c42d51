package com.torneno.coverage;

import java.util.Map;

/**
 * Called by the publish controller after every reporter has written its report.
 */
public class CodeCoverageTelemetry {

    public void send(Map<String, CodeCoverage> coverage, String testName) {
        // TODO: Implement the sending of this data to telemetry.
    }
}
