// NeoForge stand-in: a payload is encoded when sent, then decoded and handled on the receiving
// side's thread, as over a real connection.
package net.neoforged.neoforge.network;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    /**
     * Takes one payload, where NeoForge's also accepts more payloads as varargs.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        if (!player.connection.hasChannel(payload.type())) throw new UnsupportedOperationException("Payload " + payload.type().id() + " may not be sent to the client!");
        Minecraft client = Minecraft.getInstance();
        // Only the local client runs here; another player's client gets nothing
        if (client != null && client.player == player) send(PayloadRegistrar.TO_CLIENT, payload, client, client.player);
    }

    /**
     * Queues the payload on the local player's server in the same process, where NeoForge sends it
     * through the client's connection.
     */
    public static void sendToServer(CustomPacketPayload payload) {
        ServerPlayer player = Minecraft.getInstance().player;
        send(PayloadRegistrar.TO_SERVER, payload, player.server, player);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void send(Map<ResourceLocation, PayloadRegistrar.Handler<?>> side, T payload, BlockableEventLoop receiver, Player player) {
        var handler = (PayloadRegistrar.Handler<T>) side.get(payload.type().id());
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        handler.codec().encode(buffer, payload);
        receiver.execute(() -> handler.handler().accept(handler.codec().decode(buffer), () -> player));
    }

    private PacketDistributor() {}
}
