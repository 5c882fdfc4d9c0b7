// Minecraft stand-in: literal text, a style and siblings.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    String text();
    Style getStyle();
    List<Component> getSiblings();

    /** The plain text of this component and its siblings. */
    default String getString() {
        StringBuilder out = new StringBuilder(text());
        getSiblings().forEach(s -> out.append(s.getString()));
        return out.toString();
    }

    static MutableComponent empty() { return literal(""); }
    static MutableComponent literal(String text) { return new MutableComponent(text, Style.EMPTY); }
}
