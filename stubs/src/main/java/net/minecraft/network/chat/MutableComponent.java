// Minecraft stand-in.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private Style style;
    private final List<Component> siblings = new ArrayList<>();

    /**
     * Takes plain text here; Minecraft's constructor takes contents, siblings and a style.
     */
    public MutableComponent(String text, Style style) { this.text = text; this.style = style; }
    public String text() { return text; }
    public Style getStyle() { return style; }
    public List<Component> getSiblings() { return siblings; }
    public MutableComponent append(Component sibling) { siblings.add(sibling); return this; }
    public MutableComponent withStyle(UnaryOperator<Style> change) { style = change.apply(style); return this; }

    /** Shows the styling as {colour}, {bold} and {italic} marks, for the host's printout. */
    @Override public String toString() {
        StringBuilder out = new StringBuilder(style.color() < 0 ? "" : "{" + ChatFormatting.getByColor(style.color()).getName() + "}");
        out.append(style.bold() ? "{bold}" : "").append(style.italic() ? "{italic}" : "").append(text);
        siblings.forEach(out::append);
        return out.toString();
    }
}
