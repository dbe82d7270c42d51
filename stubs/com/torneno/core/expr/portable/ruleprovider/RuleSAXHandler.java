package com.torneno.core.expr.portable.ruleprovider;

import com.torneno.core.expr.Expression;
import com.torneno.core.expr.rule.Rule;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stand-in for the expression engine, which cannot be had here: reads a rule XML file. The rule is
 * named by the file's base name less its SYSTEM_SYSRULES_ prefix, and its expression is the text
 * of the definition element as written, so that its lines stay aligned with the file.
 */
public class RuleSAXHandler extends DefaultHandler {
    private static final String PREFIX = "SYSTEM_SYSRULES_";
    private final String name;
    private final StringBuilder definition = new StringBuilder();
    private boolean inDefinition;

    public RuleSAXHandler(String fileBaseName) {
        boolean prefixed = fileBaseName.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
        this.name = prefixed ? fileBaseName.substring(PREFIX.length()) : fileBaseName;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        inDefinition = "definition".equals(qName);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        inDefinition = false;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (inDefinition) {
            definition.append(ch, start, length);
        }
    }

    public Rule getResult() {
        return new Rule(name, Expression.fromStoredForm(definition.toString()));
    }
}
