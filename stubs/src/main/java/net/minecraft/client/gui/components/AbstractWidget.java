// Minecraft stand-in.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    public boolean active = true;
    private final int x, y;
    protected Component message;
    protected Tooltip tooltip;

    /**
     * Width and height are dropped here; Minecraft keeps them for the widget's size and its mouse
     * checks.
     */
    protected AbstractWidget(int x, int y, int width, int height, Component message) { this.x = x; this.y = y; this.message = message; }
    public int getX() { return x; }
    public int getY() { return y; }
    public void setMessage(Component message) { this.message = message; }
    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }
    /** What the widget shows, for the host's printout. */
    public abstract String describe();
}
