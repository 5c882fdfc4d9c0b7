// Stand-in for Minecraft's Font (the game can't be had here): every char is taken as 6 px wide.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public String plainSubstrByWidth(String text, int width) { return text.substring(0, Math.min(text.length(), width / 6)); }

    public List<FormattedCharSequence> split(Component text, int width) {
        String all = text.getString();
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (int at = 0; at == 0 || at < all.length(); at += Math.max(1, width / 6)) {
            String line = plainSubstrByWidth(all.substring(at), width);
            lines.add(() -> line);
        }
        return lines;
    }
}
