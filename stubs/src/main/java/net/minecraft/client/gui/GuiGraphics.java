// Stand-in for Minecraft's GuiGraphics (the game can't be had here): keeps the text drawn, and
// prints it as rows, top to bottom; fills draw nothing here.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private record Text(int x, int y, String text) {}
    private final List<Text> drawn = new ArrayList<>();

    public void fill(int x0, int y0, int x1, int y1, int colour) {}
    public void drawString(Font font, String text, int x, int y, int colour, boolean shadow) { if (!text.isBlank()) drawn.add(new Text(x, y, text)); }
    public void drawString(Font font, Component text, int x, int y, int colour, boolean shadow) { drawString(font, text.getString(), x, y, colour, shadow); }
    public void drawString(Font font, FormattedCharSequence text, int x, int y, int colour, boolean shadow) { drawString(font, text.text(), x, y, colour, shadow); }

    /** Text less than 8 px below a row's top stands in that row, left to right. */
    @Override public String toString() {
        drawn.sort(Comparator.comparingInt(Text::y).thenComparingInt(Text::x));
        List<List<Text>> rows = new ArrayList<>();
        for (Text t : drawn)
            if (rows.isEmpty() || t.y - rows.getLast().getFirst().y >= 8) rows.add(new ArrayList<>(List.of(t))); else rows.getLast().add(t);
        StringBuilder out = new StringBuilder();
        rows.forEach(row -> out.append(String.join("   ", row.stream().sorted(Comparator.comparingInt(Text::x)).map(Text::text).toList())).append('\n'));
        return out.toString();
    }
}
