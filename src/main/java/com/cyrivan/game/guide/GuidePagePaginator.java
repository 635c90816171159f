/*
 * Splits a chat Component into pages by wrapping words against an estimated per-glyph width.
 * paginate flattens the component into styled code points and walks them as explicit newlines,
 * whitespace and runs of non-whitespace. It feeds each glyph to a PageBuilder, which tracks the
 * line count and the current line width. When a builder refuses another line, its page is
 * collected and a fresh builder continues. PageBuilder merges adjacent glyphs that share a style
 * into one literal component, so styling survives the split.
 */
package com.cyrivan.game.guide;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

final class GuidePagePaginator {
    /**
     * Budget for the summed glyphWidth values on one line, in the same units glyphWidth returns.
     */
    static final int PAGE_WIDTH = 108;
    /**
     * Lines per page; PageBuilder.newLine refuses to go past this count, and that refusal is what
     * triggers a page break.
     */
    static final int PAGE_LINES = 13;

    private GuidePagePaginator() {
    }

    /**
     * The returned list is immutable and always holds at least one page; null or textless content
     * yields a single empty component.
     */
    static List<Component> paginate(Component content) {
        if (content == null) {
            return List.of(Component.empty());
        }

        List<StyledGlyph> glyphs = flatten(content);
        if (glyphs.isEmpty()) {
            return List.of(Component.empty());
        }

        List<Component> pages = new ArrayList<>();
        PageBuilder page = new PageBuilder();
        int index = 0;
        while (index < glyphs.size()) {
            StyledGlyph glyph = glyphs.get(index);
            if (glyph.codePoint() == '\n') {
                // An explicit line break inside text remains significant.
                if (!page.newLine()) {
                    // When the page is full, the newline is consumed by the page break and not
                    // carried onto the next page.
                    pages.add(page.finish());
                    page = new PageBuilder();
                }
                index++;
                continue;
            }

            if (Character.isWhitespace(glyph.codePoint())) {
                // Whitespace at the start of a line is dropped, so wrapped lines never begin with
                // a space; whitespace that would overflow the line ends it and is discarded
                // itself.
                if (page.lineWidth() > 0) {
                    int width = glyphWidth(glyph);
                    if (page.lineWidth() + width <= PAGE_WIDTH) {
                        page.append(glyph, width);
                    } else if (!page.newLine()) {
                        pages.add(page.finish());
                        page = new PageBuilder();
                    }
                }
                index++;
                continue;
            }

            // The whole word is measured first so it can move to a fresh line intact; e.g. plain
            // "fill" is 5+2+2+2 = 11 wide and wraps once the line already holds more than 97.
            int end = index;
            int wordWidth = 0;
            while (end < glyphs.size() && !Character.isWhitespace(glyphs.get(end).codePoint())) {
                wordWidth += glyphWidth(glyphs.get(end));
                end++;
            }

            if (page.lineWidth() > 0 && page.lineWidth() + wordWidth > PAGE_WIDTH) {
                if (!page.newLine()) {
                    pages.add(page.finish());
                    page = new PageBuilder();
                }
            }

            // A word wider than a full line still overflows this check, so it is broken between
            // glyphs wherever the running width would pass PAGE_WIDTH.
            while (index < end) {
                StyledGlyph wordGlyph = glyphs.get(index);
                int width = glyphWidth(wordGlyph);
                if (page.lineWidth() > 0 && page.lineWidth() + width > PAGE_WIDTH) {
                    if (!page.newLine()) {
                        pages.add(page.finish());
                        page = new PageBuilder();
                    }
                }
                page.append(wordGlyph, width);
                index++;
            }
        }

        // A final page with content is kept, including one holding only line breaks; a page is
        // also added when nothing was emitted, e.g. content made only of spaces, so the result is
        // never empty.
        if (!page.isEmpty() || pages.isEmpty()) {
            pages.add(page.finish());
        }
        return List.copyOf(pages);
    }

    private static List<StyledGlyph> flatten(Component component) {
        List<StyledGlyph> glyphs = new ArrayList<>();
        // visit starts from Style.EMPTY and passes each text segment with its style merged from
        // its parents, so every code point carries the style it is drawn with; returning empty
        // keeps the visit going over all segments.
        component.visit((style, text) -> {
            text.codePoints().forEach(codePoint -> glyphs.add(new StyledGlyph(codePoint, style)));
            return Optional.empty();
        }, Style.EMPTY);
        return glyphs;
    }

    private static int glyphWidth(StyledGlyph glyph) {
        int codePoint = glyph.codePoint();
        int width;
        if (codePoint >= '\uE000' && codePoint <= '\uF8FF') {
            width = 12;
        } else if (codePoint == ' ') {
            width = 4;
        } else if ("il!.,:;'|`".indexOf(codePoint) >= 0) {
            width = 2;
        } else if ("I[](){}t".indexOf(codePoint) >= 0) {
            width = 4;
        } else if ("fk<>\"*".indexOf(codePoint) >= 0) {
            width = 5;
        } else {
            width = 6;
        }
        return glyph.style().isBold() && codePoint != ' ' ? width + 1 : width;
    }

    private record StyledGlyph(int codePoint, Style style) {
    }

    /**
     * Accumulates consecutive glyphs with the same style into a compact run.
     */
    private static final class PageBuilder {
        private final MutableComponent content = Component.empty();
        private final StringBuilder run = new StringBuilder();
        private Style runStyle = Style.EMPTY;
        private int line = 1;
        private int lineWidth;
        /**
         * Cleared by any appended glyph or line break, so paginate keeps a final page that holds
         * only breaks.
         */
        private boolean empty = true;

        int lineWidth() {
            return lineWidth;
        }

        boolean isEmpty() {
            return empty;
        }

        void append(StyledGlyph glyph, int width) {
            // A style change closes the pending run into content before the new glyph starts its
            // own run.
            if (!run.isEmpty() && !runStyle.equals(glyph.style())) {
                flushRun();
            }
            runStyle = glyph.style();
            run.appendCodePoint(glyph.codePoint());
            lineWidth += width;
            empty = false;
        }

        boolean newLine() {
            // Returns false without touching the page once PAGE_LINES lines exist; the caller must
            // then finish this page and start another.
            if (line >= PAGE_LINES) {
                return false;
            }
            flushRun();
            content.append(Component.literal("\n"));
            line++;
            lineWidth = 0;
            empty = false;
            return true;
        }

        /**
         * Flushes the last run and returns the builder's own content; paginate always replaces the
         * builder afterward and never appends to it again.
         */
        Component finish() {
            flushRun();
            return content;
        }

        private void flushRun() {
            if (run.isEmpty()) {
                return;
            }
            content.append(Component.literal(run.toString()).setStyle(runStyle));
            run.setLength(0);
        }
    }
}
