// Minecraft stand-in: the local player, its connection, the open screen (at a 700 x 400 scaled
// window) and the sound manager.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.thread.BlockableEventLoop;

public class Minecraft extends BlockableEventLoop {
    private static Minecraft instance;
    public final Font font = new Font();
    /** In this one-process game the client's player is its server player. */
    public final ServerPlayer player;
    public Screen screen;
    private final SoundManager soundManager = new SoundManager();

    /** Joins the client to the server as the given player. */
    public Minecraft(ServerPlayer self) {
        player = self;
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }
    public ServerGamePacketListenerImpl getConnection() { return player.connection; }
    public SoundManager getSoundManager() { return soundManager; }

    public void setScreen(Screen next) {
        screen = next;
        if (next != null) next.init(this, 700, 400);
        System.out.println(next == null ? "[screen closed]" : "[screen opened] " + next.getTitle().getString());
    }
}
