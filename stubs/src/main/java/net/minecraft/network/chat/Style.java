// Minecraft stand-in: colour (-1 for none), bold and italic.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(int color, boolean bold, boolean italic) {
    public static final Style EMPTY = new Style(-1, false, false);

    public Style withColor(ChatFormatting colour) { return withColor(colour == null ? -1 : colour.getColor()); }
    public Style withColor(int rgb) { return new Style(rgb, bold, italic); }
    /**
     * A null here means false; Minecraft keeps null as unset, so the value is inherited from the
     * parent.
     */
    public Style withBold(Boolean value) { return new Style(color, Boolean.TRUE.equals(value), italic); }
    public Style withItalic(Boolean value) { return new Style(color, bold, Boolean.TRUE.equals(value)); }
}
