package com.torneno.core.expr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the expression engine, which cannot be had here: a small parser of an expression
 * text into a {@link Tree}. A call is a node on its name with its arguments as body, a list a node
 * on its '{' with its items, an operator a node on itself with its operands; names, numbers and
 * strings are leaves, and parentheses only group.
 */
public final class ParseFactory {
    private static final Pattern TOKEN = Pattern.compile(
        "\\s+|/\\*.*?\\*/|\"(?:[^\"]|\"\")*\"|[\\w!.]+|<=|>=|<>|[-+*/^&=<>:(){},]", Pattern.DOTALL);
    private static final Map<String, Integer> PRECEDENCE = Map.ofEntries(
        Map.entry(":", 0), Map.entry("=", 1), Map.entry("<>", 1), Map.entry("<", 1), Map.entry(">", 1),
        Map.entry("<=", 1), Map.entry(">=", 1), Map.entry("&", 2), Map.entry("+", 3), Map.entry("-", 3),
        Map.entry("*", 4), Map.entry("/", 4), Map.entry("^", 5));

    private final List<TokenText> tokens = new ArrayList<>();
    private int position;
    private final Tree parseTree;

    private ParseFactory(String text) {
        Matcher matcher = TOKEN.matcher(text);
        int line = 1;
        for (int index = 0; index < text.length(); index = matcher.end()) {
            if (!matcher.region(index, text.length()).lookingAt()) {
                throw new IllegalArgumentException("Unexpected character '" + text.charAt(index) + "' at " + index);
            }
            String token = matcher.group();
            if (!token.isBlank() && !token.startsWith("/*")) {
                tokens.add(new TokenText(token, index, line));
            }
            line += (int) token.chars().filter(c -> c == '\n').count();
        }
        parseTree = tokens.isEmpty() ? new Tree(null) : expression(0);
        if (position < tokens.size()) {
            throw new IllegalArgumentException("Unexpected '" + tokens.get(position).text + "'");
        }
    }

    public static ParseFactory create(Expression expression) {
        return new ParseFactory(expression.getEvaluableExpression());
    }

    public Tree getParseTree() {
        return parseTree;
    }

    private Tree expression(int minPrecedence) {
        Tree left = operand();
        while (position < tokens.size() && PRECEDENCE.getOrDefault(tokens.get(position).text, -1) >= minPrecedence) {
            TokenText operator = tokens.get(position++);
            left = new Tree(operator, left, expression(PRECEDENCE.get(operator.text) + 1));
        }
        return left;
    }

    private Tree operand() {
        if (position >= tokens.size()) {
            throw new IllegalArgumentException("Unexpected end of expression");
        }
        TokenText token = tokens.get(position++);
        if (token.text.equals("(")) {
            Tree inner = expression(0);
            expect(")");
            return inner;
        }
        if (token.text.equals("{")) {
            return new Tree(token, items("}"));
        }
        if (PRECEDENCE.containsKey(token.text)) {
            return new Tree(token, operand());
        }
        if (!Character.isLetterOrDigit(token.text.charAt(0)) && "_!.\"".indexOf(token.text.charAt(0)) < 0) {
            throw new IllegalArgumentException("Unexpected '" + token.text + "'");
        }
        if (accept("(")) {
            return new Tree(token, items(")"));
        }
        return new Tree(token);
    }

    private Tree[] items(String close) {
        List<Tree> items = new ArrayList<>();
        if (!accept(close)) {
            do {
                items.add(expression(0));
            } while (accept(","));
            expect(close);
        }
        return items.toArray(new Tree[0]);
    }

    private boolean accept(String text) {
        if (position < tokens.size() && tokens.get(position).text.equals(text)) {
            position++;
            return true;
        }
        return false;
    }

    private void expect(String text) {
        if (!accept(text)) {
            throw new IllegalArgumentException("Expected '" + text + "'");
        }
    }
}
