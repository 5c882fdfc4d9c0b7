// Minecraft stand-in: every char is taken as 6 px wide.
package net.minecraft.client.gui;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public String plainSubstrByWidth(String text, int width) { return text.substring(0, Math.min(text.length(), width / 6)); }

    /** Lines are not wrapped here: the printout shows each whole. */
    public List<FormattedCharSequence> split(Component text, int width) { return List.of(text::getString); }
}
