// Minecraft stand-in: its sixteen colours.
package net.minecraft;

import java.util.Arrays;

public enum ChatFormatting {
    BLACK(0x000000), DARK_BLUE(0x0000AA), DARK_GREEN(0x00AA00), DARK_AQUA(0x00AAAA), DARK_RED(0xAA0000),
    DARK_PURPLE(0xAA00AA), GOLD(0xFFAA00), GRAY(0xAAAAAA), DARK_GRAY(0x555555), BLUE(0x5555FF), GREEN(0x55FF55),
    AQUA(0x55FFFF), RED(0xFF5555), LIGHT_PURPLE(0xFF55FF), YELLOW(0xFFFF55), WHITE(0xFFFFFF);

    private final int color;

    ChatFormatting(int color) { this.color = color; }
    public Integer getColor() { return color; }
    public String getName() { return name().toLowerCase(); }

    /**
     * Only an exact lower-case match counts, so "Red" or "bold" gives null here; Minecraft ignores
     * case and also knows bold.
     */
    public static ChatFormatting getByName(String name) {
        return Arrays.stream(values()).filter(f -> f.getName().equals(name)).findFirst().orElse(null);
    }

    public static ChatFormatting getByColor(int color) {
        return Arrays.stream(values()).filter(f -> f.color == color).findFirst().orElse(null);
    }
}
