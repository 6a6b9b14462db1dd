package com.solnolor.app;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Jot.md text for the widgets: the body to show, its one-line form, and flipping a single task
 * checkbox without touching anything else.
 */
final class WidgetText {
    private WidgetText() {}

    /** The notebook's file name. */
    static final String JOT = "Jot.md";

    /**
     * Marker + space + box + everything after. A marker is `-`, `*`, `+`, or a number with `.`
     * or `)`; groups, not lengths, locate the box.
     */
    private static final Pattern TASK = Pattern.compile("^(\\s*(?:[-*+]|\\d+[.)])[ \\t]+)\\[([ xX/])\\](.*)$");

    /**
     * The body to draw: line endings normalized, a frontmatter block stripped when the text opens
     * with `---` and has a closing fence, and trailing whitespace removed.
     */
    static String shown(String body) {
        if (body == null) return "";
        String t = body.replace("\r\n", "\n");
        if (t.startsWith("---\n")) {
            // The search starts at 3, the opening fence's own newline: the opening fence cannot
            // count as the closing one, and an empty block ("---\n---") still closes.
            int close = t.indexOf("\n---", 3);
            if (close >= 0) {
                int nl = t.indexOf('\n', close + 4);
                // A closing fence on the last line, with no newline after it, leaves an empty
                // body.
                t = nl < 0 ? "" : t.substring(nl + 1);
            }
        }
        // Only this end: leading whitespace can be indentation worth showing.
        return t.replaceAll("\\s+$", "");
    }

    /**
     * The whole notebook flattened to one line: every non-blank line, trimmed, joined with " · ".
     */
    static String oneLine(String body) {
        StringBuilder sb = new StringBuilder();
        // Empty text splits to [""], so the result is "".
        for (String line : shown(body).split("\n")) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (sb.length() > 0) sb.append(" · ");
            sb.append(line);
        }
        return sb.toString();
    }

    /**
     * The line with its box flipped, or null when `line` was not a checkbox.
     *
     * <p>Only the box's own character changes; indent, marker and everything after stay.
     */
    static String flipped(String line) {
        Matcher m = TASK.matcher(line);
        if (!m.matches()) return null;
        // Only `x` or `X` unchecks; an open or `/` box becomes checked.
        String box = m.group(2).equalsIgnoreCase("x") ? " " : "x";
        return m.group(1) + "[" + box + "]" + m.group(3);
    }

    /**
     * The whole body with line `index` flipped, or null.
     *
     * <p>Refuses when the index is out of range, when the line there no longer says `shown`, or
     * when it is not a checkbox.
     */
    static String toggled(String body, int index, String shown) {
        if (body == null) return null;
        // A limit of -1 keeps trailing empty lines, so the join restores trailing newlines
        // exactly.
        String[] lines = body.split("\n", -1);
        if (index < 0 || index >= lines.length) return null;

        // A trailing \r is left out of the comparison and put back after the flip.
        String cur = lines[index];
        boolean cr = cur.endsWith("\r");
        // The whole line must match, so a stale index after the file was edited is refused.
        if (!(cr ? cur.substring(0, cur.length() - 1) : cur).equals(shown)) return null;

        String next = flipped(shown);
        if (next == null) return null;
        lines[index] = next + (cr ? "\r" : "");
        return String.join("\n", lines);
    }
}
