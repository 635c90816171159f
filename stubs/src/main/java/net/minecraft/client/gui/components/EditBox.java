// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** A one-line text field: keeps its value (limited by max length and filter) and tells its responder. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean editable = true;
    private boolean bordered = true;
    private boolean canLoseFocus = true;
    private int textColor = 0xE0E0E0;
    private int cursorPos;
    private Component hint;
    private String suggestion;
    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;

    public EditBox(Font font, int width, int height, Component message) { this(font, 0, 0, width, height, message); }
    public EditBox(Font font, int x, int y, int width, int height, Component message) { this(font, x, y, width, height, null, message); }
    public EditBox(Font font, int x, int y, int width, int height, EditBox previous, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        if (previous != null) setValue(previous.getValue());
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setFilter(Predicate<String> filter) { this.filter = filter; }
    public void setHint(Component hint) { this.hint = hint; }
    public void setMaxLength(int length) {
        this.maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
    }
    public void setEditable(boolean editable) { this.editable = editable; }

    public String getValue() { return value; }
    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        onValueChange(value);
    }

    public void insertText(String text) {
        if (!editable) return;
        // When the result is longer than maxLength, this cuts the end of the whole string, so text
        // after the cursor can be lost. For example, "abcd" with max 5 and "XY" typed at cursor 1
        // gives "aXYbc". Minecraft shortens only the inserted text, giving "aXbcd", and it also
        // drops disallowed characters and replaces any selection.
        String next = value.substring(0, cursorPos) + text + value.substring(cursorPos);
        if (next.length() > maxLength) next = next.substring(0, maxLength);
        if (!filter.test(next)) return;
        value = next;
        cursorPos = Math.min(value.length(), cursorPos + text.length());
        onValueChange(value);
    }

    public void deleteChars(int count) {
        if (!editable || value.isEmpty()) return;
        int from = Math.max(0, Math.min(cursorPos, cursorPos + count));
        int to = Math.min(value.length(), Math.max(cursorPos, cursorPos + count));
        String next = value.substring(0, from) + value.substring(to);
        if (!filter.test(next)) return;
        value = next;
        cursorPos = from;
        onValueChange(value);
    }

    private void onValueChange(String text) { if (responder != null) responder.accept(text); }

    /**
     * The select flag is ignored here and in the other cursor moves, because this stub keeps no
     * selection.
     */
    public void moveCursorToEnd(boolean select) { cursorPos = value.length(); }
    public void moveCursorToStart(boolean select) { cursorPos = 0; }
    public void moveCursorTo(int pos, boolean select) { cursorPos = Math.max(0, Math.min(value.length(), pos)); }

    @Override public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput()) return false;
        if (codePoint >= ' ' && codePoint != 127) {
            insertText(Character.toString(codePoint));
            return true;
        }
        return false;
    }

    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        // Only plain delete and cursor keys are handled; Minecraft also handles select-all, copy,
        // cut, paste, Shift selection and Ctrl word jumps.
        switch (keyCode) {
            case 259 -> { deleteChars(-1); return true; }
            case 261 -> { deleteChars(1); return true; }
            case 262 -> { moveCursorTo(cursorPos + 1, false); return true; }
            case 263 -> { moveCursorTo(cursorPos - 1, false); return true; }
            case 268 -> { moveCursorToStart(false); return true; }
            case 269 -> { moveCursorToEnd(false); return true; }
            default -> { return false; }
        }
    }

    public boolean canConsumeInput() { return isVisible() && isFocused() && editable; }
    public boolean isVisible() { return visible; }

    @Override public void onClick(double mouseX, double mouseY) { setFocused(true); }

    @Override protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (bordered) graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        if (value.isEmpty() && hint != null && !isFocused()) graphics.drawString(font, hint, getX() + 4, getY() + (height - 8) / 2, 0x808080);
        else graphics.drawString(font, value, getX() + 4, getY() + (height - 8) / 2, textColor);
    }

    @Override public void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Component.literal(value));
    }

    @Override public String toString() { return "EditBox[" + value + " @" + getX() + "," + getY() + "]"; }
}
