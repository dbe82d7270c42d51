package com.torneno.core.expr.bind;

/**
 * Stand-in for the expression engine, which cannot be had here: the bindings of a context.
 */
public interface AppianBindings {
}
