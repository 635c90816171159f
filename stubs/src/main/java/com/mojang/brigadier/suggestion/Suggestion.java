// Stand-in of the host (Mojang brigadier): a plain replacement, written from the mod's calls.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

public class Suggestion implements Comparable<Suggestion> {
    private final StringRange range;
    private final String text;
    private final Message tooltip;

    public Suggestion(StringRange range, String text) { this(range, text, null); }

    public Suggestion(StringRange range, String text, Message tooltip) { this.range = range; this.text = text; this.tooltip = tooltip; }

    public StringRange getRange() { return range; }
    public String getText() { return text; }
    public Message getTooltip() { return tooltip; }

    public String apply(String input) {
        // A start beyond the input is clamped to its length here, unlike brigadier, where
        // substring throws.
        return input.substring(0, Math.min(range.getStart(), input.length())) + text
                + (range.getEnd() < input.length() ? input.substring(range.getEnd()) : "");
    }

    @Override public int compareTo(Suggestion o) { return text.compareTo(o.text); }

    @Override public String toString() { return text; }
}
