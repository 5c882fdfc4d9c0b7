// Minecraft stand-in.
package net.minecraft.client.gui.components;

import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder = s -> {};
    private BiFunction<String, Integer, FormattedCharSequence> formatter = (s, at) -> () -> s;
    private Component hint = Component.empty();

    public EditBox(Font font, int x, int y, int width, int height, Component message) { super(x, y, width, height, message); }
    /**
     * Unlike Minecraft, lowering the cap leaves a longer current value as it is until the next
     * setValue.
     */
    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }
    public void setValue(String text) { value = text.length() > maxLength ? text.substring(0, maxLength) : text; responder.accept(value); }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setFormatter(BiFunction<String, Integer, FormattedCharSequence> formatter) { this.formatter = formatter; }
    public void setHint(Component hint) { this.hint = hint; }
    @Override public String describe() { return "[" + (value.isEmpty() ? hint.getString() : formatter.apply(value, 0).text()) + "]"; }
}
