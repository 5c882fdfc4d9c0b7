/*
 * Client-side entry point for the relay. It loads the client settings file, registers the config
 * screen factory and client commands, and installs the RelayNetwork receivers. Incoming Discord
 * and cross-server messages are dropped when no player is present or the matching show option is
 * off. Otherwise the handler uses the server-rendered text or re-renders it with the personal
 * format and colour, then plays the optional sound. Every handler reads the static settings store,
 * which the constructor sets before any receiver is installed.
 */
package com.raldaro.discordrelay.client;

import com.raldaro.discordrelay.ConfigStore;
import com.raldaro.discordrelay.DiscordRelay;
import com.raldaro.discordrelay.MinecraftChatStyle;
import com.raldaro.discordrelay.RelayNetwork;
import com.raldaro.discordrelay.Settings;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = "discordrelay", dist = Dist.CLIENT)
public final class RelayClient {
    /**
     * Handlers call values() on each message, so the current settings are read at display time.
     */
    public static ConfigStore settings;

    public RelayClient(IEventBus bus, ModContainer container) {
        settings = new ConfigStore(FMLPaths.CONFIGDIR.get().resolve("ADCustom/ADCustom_DiscordRelay")
                .resolve("client.json"), Settings.CLIENT);
        // A load problem is only logged, and setup continues with the store as loaded.
        if (!settings.problem().isEmpty()) DiscordRelay.LOG.error("ADCustom Discord Relay: {}", settings.problem());
        container.registerExtensionPoint(IConfigScreenFactory.class,
                (mod, parent) -> new RelayConfigScreen(parent, false));
        // An open state replaces the current screen. Any other state is passed to a config screen
        // only if one is already showing.
        RelayNetwork.stateReceiver = state -> {
            Minecraft mc = Minecraft.getInstance();
            // Ignored when not in a world, such as on the title screen.
            if (mc.player == null) return;
            if (state.open()) mc.setScreen(new RelayConfigScreen(null, state.permitted()));
            else if (mc.screen instanceof RelayConfigScreen screen) screen.accept(state, false);
        };
        RelayNetwork.chatReceiver = RelayClient::receive;
        RelayNetwork.styledChatReceiver = chat -> display(chat.name(), chat.message(), chat.rendered());
        RelayNetwork.serverChatReceiver = chat -> {
            Minecraft mc = Minecraft.getInstance();
            Map<String, String> values = settings.values();
            if (mc.player == null || !Settings.flag(values, "showCrossServerChat")) return;
            // With server style off, the message is re-rendered from its raw parts with the
            // personal cross-server format and base colour.
            Component text = Settings.flag(values, "useServerStyle") ? chat.rendered() :
                    MinecraftChatStyle.renderServer(values.get("crossServerFormat"), chat.prefix(),
                            chat.name(), chat.message(), values.get("messageColour"));
            mc.player.sendSystemMessage(text);
            sound();
        };
        // /discordrelay, /discordrelay config and /discordrelay config client open the client
        // screen. /discordrelay server also needs gamemaster permission on the client command
        // source.
        NeoForge.EVENT_BUS.addListener((RegisterClientCommandsEvent event) -> event.getDispatcher().register(
                Commands.literal("discordrelay").executes(context -> open(false))
                        .then(Commands.literal("config").executes(context -> open(false))
                                .then(Commands.literal("client").executes(context -> open(false))))
                        .then(Commands.literal("server").requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(context -> open(true)))));
    }

    private static int open(boolean server) {
        Minecraft mc = Minecraft.getInstance();
        // Opening is scheduled on the client main thread instead of during command execution.
        // Returning 1 reports one success to the dispatcher.
        mc.tell(() -> mc.setScreen(new RelayConfigScreen(null, server)));
        return 1;
    }

    private static void receive(RelayNetwork.Chat chat) {
        // Plain relay chats carry pre-rendered text and a colour, so they are wrapped as a literal
        // component in that colour to act as the server style.
        display(chat.name(), chat.message(), Component.literal(chat.rendered())
                .withStyle(style -> style.withColor(chat.colour())));
    }

    private static void display(String name, String message, Component serverRendered) {
        Minecraft mc = Minecraft.getInstance();
        // Hidden Discord chat also skips the sound, because the method returns before calling
        // sound.
        if (mc.player == null || !Settings.flag(settings.values(), "showDiscordChat")) return;
        Map<String, String> values = settings.values();
        Component text = Settings.flag(values, "useServerStyle") ? serverRendered :
                MinecraftChatStyle.render(values.get("discordFormat"), name, message, values.get("messageColour"));
        mc.player.sendSystemMessage(text);
        sound();
    }

    private static void sound() {
        // Plays only when playSound reads as "true". The clip is a UI sound, so it does not depend
        // on the player's position.
        if (Settings.flag(settings.values(), "playSound"))
            Minecraft.getInstance().getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.2F, 0.25F));
    }
}
