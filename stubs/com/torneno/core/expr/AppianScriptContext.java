package com.torneno.core.expr;

import com.torneno.core.expr.bind.AppianBindings;

/**
 * Stand-in for the expression engine, which cannot be had here: an evaluation context with its
 * bindings and the context it was opened in (null at the root).
 */
public class AppianScriptContext {
    private final AppianBindings bindings;
    private final AppianScriptContext parent;

    public AppianScriptContext(AppianBindings bindings, AppianScriptContext parent) {
        this.bindings = bindings;
        this.parent = parent;
    }

    public AppianBindings getBindings() {
        return bindings;
    }

    public AppianScriptContext getAppianScriptParent() {
        return parent;
    }
}
