package com.torneno.core.expr.portable.string;

/**
 * Stand-in for the expression engine, which cannot be had here: string helpers.
 */
public final class Strings {
    private Strings() { }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
