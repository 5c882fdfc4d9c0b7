/*
 * Turns a template plus a sender name and message into a chat component. MessageStyle splits the
 * template into spans. Each span becomes a literal text piece carrying its colour, bold and italic
 * flags, and the pieces are appended in order to an empty root.
 */
package com.raldaro.discordrelay;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Translates the shared template styling into translation-free Minecraft components. */
public final class MinecraftChatStyle {
    public static MutableComponent render(String template, String name, String message, String fallback) {
        return components(MessageStyle.parse(template, name, message, fallback));
    }

    /**
     * Same as render, but MessageStyle.parseServer also receives the server label for the
     * template.
     */
    public static MutableComponent renderServer(String template, String server,
                                                String name, String message, String fallback) {
        return components(MessageStyle.parseServer(template, server, name, message, fallback));
    }

    private static MutableComponent components(List<MessageStyle.Span> spans) {
        MutableComponent result = Component.empty();
        for (MessageStyle.Span span : spans) {
            // Literal components display span text as written rather than looking it up as a
            // translation key. The colour string is resolved by ChatFormatting name.
            result.append(Component.literal(span.text()).withStyle(style -> style
                    .withColor(ChatFormatting.getByName(span.colour()))
                    .withBold(span.bold())
                    .withItalic(span.italic())));
        }
        return result;
    }

    private MinecraftChatStyle() {}
}
