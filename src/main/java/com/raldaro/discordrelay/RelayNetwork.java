/*
 * Defines five custom payloads under the "discordrelay" namespace and registers them as optional,
 * so peers that lack them can still connect. Payloads bound for the client are forwarded to
 * replaceable static consumers, which do nothing by default. The one payload bound for the server,
 * Action, goes through apply. apply throttles each player, checks operator level, reads or saves
 * settings through ConfigStore (restarting the relay after a save), and answers with a State
 * snapshot. LAST_REQUEST is shared state across calls and is trimmed through forget and clear.
 */
package com.raldaro.discordrelay;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.commands.Commands;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Registers typed payloads defensively so old clients and servers still work. */
public final class RelayNetwork {
    /**
     * The no-op defaults drop any packet that arrives before client code installs a receiver. The
     * fields are public and mutable so client code can swap them in later.
     */
    public static Consumer<State> stateReceiver = state -> {};
    public static Consumer<Chat> chatReceiver = chat -> {};
    public static Consumer<StyledChat> styledChatReceiver = chat -> {};
    public static Consumer<ServerChat> serverChatReceiver = chat -> {};
    /**
     * Time of the last accepted Action for each player, in epoch milliseconds. Entries leave only
     * through forget or clear.
     */
    private static final Map<UUID, Long> LAST_REQUEST = new HashMap<>();

    /**
     * Every payload id shares the "discordrelay" namespace, so each name passed here must be
     * distinct.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String name) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("discordrelay", name));
    }

    /**
     * Settings request sent by the client. apply accepts kind "read" or "save". request is echoed
     * back in the State reply. revision and json are handed to ConfigStore on a save.
     */
    public record Action(long request, String kind, long revision, String json) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Action> TYPE = RelayNetwork.type("settings_request");
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.of(
                (buffer, action) -> {
                    buffer.writeLong(action.request);
                    // Writer and reader must use the same field order and length caps. A kind
                    // longer than 16 characters cannot be encoded.
                    buffer.writeUtf(action.kind, 16);
                    buffer.writeLong(action.revision);
                    buffer.writeUtf(action.json, 6000);
                },
                buffer -> new Action(buffer.readLong(), buffer.readUtf(16), buffer.readLong(),
                        buffer.readUtf(6000)));

        @Override
        public CustomPacketPayload.Type<Action> type() {
            return TYPE;
        }
    }

    /**
     * Settings reply. When permitted is false, snapshot sends revision 0 and json "{}" instead of
     * real settings.
     */
    public record State(long request, boolean open, boolean permitted, long revision, String json, String notice)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<State> TYPE = RelayNetwork.type("settings_state");
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of(
                (buffer, state) -> {
                    buffer.writeLong(state.request);
                    buffer.writeBoolean(state.open);
                    buffer.writeBoolean(state.permitted);
                    buffer.writeLong(state.revision);
                    buffer.writeUtf(state.json, 6000);
                    buffer.writeUtf(state.notice, 500);
                },
                buffer -> new State(buffer.readLong(), buffer.readBoolean(), buffer.readBoolean(),
                        buffer.readLong(), buffer.readUtf(6000), buffer.readUtf(500)));

        @Override
        public CustomPacketPayload.Type<State> type() {
            return TYPE;
        }
    }

    /**
     * Carries a pre-rendered plain string and an int colour. StyledChat and ServerChat carry a
     * full Component instead.
     */
    public record Chat(String name, String message, String rendered, int colour) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Chat> TYPE = RelayNetwork.type("discord_chat");
        public static final StreamCodec<RegistryFriendlyByteBuf, Chat> CODEC = StreamCodec.of(
                (buffer, chat) -> {
                    buffer.writeUtf(chat.name, 80);
                    buffer.writeUtf(chat.message, 1500);
                    buffer.writeUtf(chat.rendered, 1900);
                    buffer.writeInt(chat.colour);
                },
                buffer -> new Chat(buffer.readUtf(80), buffer.readUtf(1500), buffer.readUtf(1900),
                        buffer.readInt()));

        @Override
        public CustomPacketPayload.Type<Chat> type() {
            return TYPE;
        }
    }

    public record StyledChat(String name, String message, Component rendered) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<StyledChat> TYPE = RelayNetwork.type("styled_discord_chat");
        public static final StreamCodec<RegistryFriendlyByteBuf, StyledChat> CODEC = StreamCodec.of(
                (buffer, chat) -> {
                    buffer.writeUtf(chat.name, 80);
                    buffer.writeUtf(chat.message, 1500);
                    // Components go through the vanilla registry-aware stream codec, which is why
                    // these codecs take a RegistryFriendlyByteBuf.
                    ComponentSerialization.STREAM_CODEC.encode(buffer, chat.rendered);
                },
                buffer -> new StyledChat(buffer.readUtf(80), buffer.readUtf(1500),
                        ComponentSerialization.STREAM_CODEC.decode(buffer)));

        @Override
        public CustomPacketPayload.Type<StyledChat> type() {
            return TYPE;
        }
    }

    public record ServerChat(String prefix, String name, String message, Component rendered)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerChat> TYPE = RelayNetwork.type("server_chat");
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerChat> CODEC = StreamCodec.of(
                (buffer, chat) -> {
                    buffer.writeUtf(chat.prefix, 40);
                    buffer.writeUtf(chat.name, 80);
                    buffer.writeUtf(chat.message, 1500);
                    ComponentSerialization.STREAM_CODEC.encode(buffer, chat.rendered);
                },
                buffer -> new ServerChat(buffer.readUtf(40), buffer.readUtf(80), buffer.readUtf(1500),
                        ComponentSerialization.STREAM_CODEC.decode(buffer)));

        @Override
        public CustomPacketPayload.Type<ServerChat> type() {
            return TYPE;
        }
    }

    public static void register(RegisterPayloadHandlersEvent e) {
        // With protocol version "1" and optional(), a peer without these channels can still
        // connect. Because of that, respond checks hasChannel before sending.
        PayloadRegistrar r = e.registrar("1").optional();
        r.playToServer(Action.TYPE, Action.CODEC, RelayNetwork::handle);
        // Each lambda reads the static receiver field when a packet arrives, so a receiver
        // replaced later still takes effect.
        r.playToClient(State.TYPE, State.CODEC, (state, context) -> stateReceiver.accept(state));
        r.playToClient(Chat.TYPE, Chat.CODEC, (chat, context) -> chatReceiver.accept(chat));
        r.playToClient(StyledChat.TYPE, StyledChat.CODEC,
                (chat, context) -> styledChatReceiver.accept(chat));
        r.playToClient(ServerChat.TYPE, ServerChat.CODEC,
                (chat, context) -> serverChatReceiver.accept(chat));
    }

    private static void handle(Action a, IPayloadContext context) {
        // Contexts without a server-side player are ignored.
        if (context.player() instanceof ServerPlayer p) apply(p, a);
    }

    static void apply(ServerPlayer p, Action a) {
        long now = System.currentTimeMillis();
        // Throttle: a request within 400 ms of the last accepted one is dropped with no reply. An
        // unseen player defaults to 0 and so passes. Example: if a request is accepted at t=1000,
        // one at t=1300 is dropped and one at t=1400 is accepted. The timestamp is stored before
        // the permission check, so denied requests also count toward the throttle.
        if (now - LAST_REQUEST.getOrDefault(p.getUUID(), 0L) < 400) return;
        LAST_REQUEST.put(p.getUUID(), now);
        if (!p.hasPermissions(Commands.LEVEL_GAMEMASTERS)) {
            respond(p, a.request(), false, "Only operators may access server settings.");
            return;
        }
        String notice = "";
        try {
            ConfigStore store = DiscordRelay.store();
            // Messages from IllegalArgumentException become the notice shown to the player, so
            // they must be readable text.
            if (store == null) throw new IllegalArgumentException("Server settings are not available.");
            if (a.kind().equals("save")) {
                Map<String, String> values = ConfigStore.decode(
                        JsonParser.parseString(a.json()).getAsJsonObject());
                // The client's revision is passed to save. The restart and success notice happen
                // only if save returns without throwing.
                store.save(values, a.revision(), true);
                DiscordRelay.restart();
                notice = "Saved. Changes apply immediately.";
            } else if (!a.kind().equals("read")) {
                throw new IllegalArgumentException("Unknown settings action.");
            }
        } catch (IllegalArgumentException error) {
            notice = error.getMessage();
        } catch (IOException error) {
            notice = "Could not save the file. Your previous settings remain active.";
        } catch (RuntimeException error) {
            notice = "Invalid settings request.";
        }
        // Every request that passes the throttle and permission check gets one reply, with open
        // set to false. The reply is a fresh snapshot that reflects any save just made.
        respond(p, a.request(), false, notice);
    }

    static void respond(ServerPlayer p, long request, boolean open, String notice) {
        if (!p.connection.hasChannel(State.TYPE)) return;
        // Permission is checked again here, so the payload contents follow the player's current
        // operator status.
        PacketDistributor.sendToPlayer(p, snapshot(p.hasPermissions(Commands.LEVEL_GAMEMASTERS), request, open, notice));
    }

    static State snapshot(boolean operator, long request, boolean open, String notice) {
        ConfigStore store = DiscordRelay.store();
        // Non-operators, and any request made while no store exists, get no setting values.
        if (!operator || store == null) {
            return new State(request, open, false, 0, "{}", notice);
        }
        JsonObject response = new JsonObject();
        response.add("values", ConfigStore.JSON.toJsonTree(store.publicValues()));
        // The token value itself is never put in the response, only whether it is non-blank. The
        // other settings come from publicValues.
        response.addProperty("tokenConfigured", !store.values().get("botToken").isBlank());
        response.addProperty("status", DiscordRelay.status());
        response.addProperty("problem", store.problem());
        return new State(request, open, true, store.revision(), ConfigStore.JSON.toJson(response), notice);
    }

    /**
     * Removes one player's throttle entry, so their next request passes immediately.
     */
    static void forget(UUID id) {
        LAST_REQUEST.remove(id);
    }

    /**
     * Drops every throttle entry at once.
     */
    static void clear() {
        LAST_REQUEST.clear();
    }

    private RelayNetwork() {}
}
