// Minecraft stand-in: holds its widgets, and draws them numbered, as the host's click and type
// lines name them.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width, height;
    private final List<AbstractWidget> renderables = new ArrayList<>();

    protected Screen(Component title) { this.title = title; }
    public Component getTitle() { return title; }
    public List<AbstractWidget> children() { return renderables; }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft; this.font = minecraft.font; this.width = width; this.height = height;
        rebuildWidgets();
    }

    protected void init() {}
    protected void rebuildWidgets() { renderables.clear(); init(); }
    protected <T extends AbstractWidget> T addRenderableWidget(T widget) { renderables.add(widget); return widget; }
    public void tick() {}
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}

    /**
     * Widgets do not render themselves here, unlike Minecraft; each is reduced to its list index
     * and its describe() text, placed at its own x.
     */
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);
        // A widget's text sits 6 px down, level with the labels beside it
        for (int i = 0; i < renderables.size(); i++)
            g.drawString(font, "[" + i + "]" + renderables.get(i).describe(), renderables.get(i).getX(), renderables.get(i).getY() + 6, -1, false);
    }

    public void onClose() { minecraft.setScreen(null); }
    public boolean isPauseScreen() { return true; }
}
