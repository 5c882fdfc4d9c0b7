// Minecraft stand-in: keeps the text drawn and prints it row by row, top to bottom; fills draw nothing.
package net.minecraft.client.gui;

import java.util.TreeMap;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private final TreeMap<Integer, TreeMap<Integer, String>> rows = new TreeMap<>();

    public void fill(int x0, int y0, int x1, int y1, int colour) {}
    /**
     * Returns nothing where Minecraft returns an int, and text at the same x and y replaces the
     * string drawn there earlier.
     */
    public void drawString(Font font, String text, int x, int y, int colour, boolean shadow) { if (!text.isBlank()) rows.computeIfAbsent(y, k -> new TreeMap<>()).put(x, text); }
    public void drawString(Font font, Component text, int x, int y, int colour, boolean shadow) { drawString(font, text.getString(), x, y, colour, shadow); }
    public void drawString(Font font, FormattedCharSequence text, int x, int y, int colour, boolean shadow) { drawString(font, text.text(), x, y, colour, shadow); }

    @Override public String toString() {
        StringBuilder out = new StringBuilder();
        rows.values().forEach(row -> out.append(String.join("   ", row.values())).append('\n'));
        return out.toString();
    }
}
