// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class StringTag implements Tag {
    private final String data;
    private StringTag(String data) { this.data = data; }
    public static StringTag valueOf(String data) { return new StringTag(data); }
    @Override public byte getId() { return TAG_STRING; }
    @Override public StringTag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeUTF(data); }
    @Override public String getAsString() { return data; }
    @Override public String toString() { return quoteAndEscape(data); }
    @Override public boolean equals(Object o) { return this == o || (o instanceof StringTag t && t.data.equals(data)); }
    @Override public int hashCode() { return data.hashCode(); }

    /**
     * This always uses double quotes. The game switches to single quotes when the first quote
     * inside the text is a double quote, so a"b comes out as 'a"b' there and "a\"b" here.
     */
    public static String quoteAndEscape(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) { char c = s.charAt(i); if (c == '\\' || c == '"') sb.append('\\'); sb.append(c); }
        return sb.append('"').toString();
    }
}
