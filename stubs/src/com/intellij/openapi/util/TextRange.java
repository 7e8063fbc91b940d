// Stand-in for the IntelliJ Platform class of this name: only the members the plug-in calls.
package com.intellij.openapi.util;

public class TextRange {
    private final int start;
    private final int end;
    public TextRange(int start, int end) { this.start = start; this.end = end; }
    public int getStartOffset() { return start; }
    public int getEndOffset() { return end; }
    public int getLength() { return end - start; }
    public boolean isEmpty() { return start >= end; }
    public boolean contains(TextRange range) { return start <= range.start && range.end <= end; }
    public boolean contains(int offset) { return start <= offset && offset < end; }
    /** The common part, or null when the ranges do not touch. */
    public TextRange intersection(TextRange range) {
        int from = Math.max(start, range.start), to = Math.min(end, range.end);
        return from <= to ? new TextRange(from, to) : null;
    }
    public TextRange shiftRight(int delta) { return delta == 0 ? this : new TextRange(start + delta, end + delta); }

    @Override public boolean equals(Object o) {
        return o instanceof TextRange && ((TextRange) o).start == start && ((TextRange) o).end == end;
    }
    @Override public int hashCode() { return 31 * start + end; }
    @Override public String toString() { return "(" + start + "," + end + ")"; }
}
