/*
 * Unchecked exception that wraps a cause, a message, or both, so callers need not declare it.
 */
package com.torneno.coverage.exceptions;

public class CodeCoverageControllerException extends RuntimeException {

    public CodeCoverageControllerException(Throwable cause) {
        super(cause);
    }

    public CodeCoverageControllerException(String message) {
        super(message);
    }

    public CodeCoverageControllerException(String message, Throwable cause) {
        super(message, cause);
    }
}
