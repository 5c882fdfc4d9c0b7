// Minecraft stand-in: a component tree written to and read from the byte buffer.
package net.minecraft.network.chat;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class ComponentSerialization {
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = StreamCodec.of(ComponentSerialization::write, ComponentSerialization::read);

    /**
     * Only text, colour, bold, italic and siblings are written here; Minecraft's codec carries
     * every kind of content and style.
     */
    private static void write(RegistryFriendlyByteBuf buffer, Component component) {
        buffer.writeUtf(component.text(), 262144);
        buffer.writeInt(component.getStyle().color());
        buffer.writeBoolean(component.getStyle().bold());
        buffer.writeBoolean(component.getStyle().italic());
        buffer.writeInt(component.getSiblings().size());
        component.getSiblings().forEach(sibling -> write(buffer, sibling));
    }

    private static Component read(RegistryFriendlyByteBuf buffer) {
        MutableComponent component = new MutableComponent(buffer.readUtf(262144), new Style(buffer.readInt(), buffer.readBoolean(), buffer.readBoolean()));
        for (int i = buffer.readInt(); i > 0; i--) component.append(read(buffer));
        return component;
    }

    private ComponentSerialization() {}
}
