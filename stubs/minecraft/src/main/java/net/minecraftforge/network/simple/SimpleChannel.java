// Stand-in for Forge's SimpleChannel: each message is encoded to bytes with its index, carried over the
// connection and decoded on the other side before its handler runs.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private final ResourceLocation name;
    private final Map<Integer, Message<?>> byIndex = new LinkedHashMap<>();
    private final Map<Class<?>, Message<?>> byType = new LinkedHashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public ResourceLocation name() {
        return name;
    }

    public Map<Integer, Class<?>> messages() {
        Map<Integer, Class<?>> types = new LinkedHashMap<>();
        byIndex.forEach((index, message) -> types.put(index, message.type));
        return types;
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                                    Optional<NetworkDirection> direction) {
        Message<M> message = new Message<>(index, type, encoder, decoder, handler, direction);
        if (byIndex.putIfAbsent(index, message) != null) {
            throw new IllegalArgumentException("Duplicate message index " + index + " on " + name);
        }
        byType.put(type, message);
    }

    public void sendToServer(Object message) {
        Connection connection = Minecraft.m_91087_().connection();
        if (connection == null) {
            throw new IllegalStateException("Not connected to a server");
        }
        byte[] bytes = encode(message, NetworkDirection.PLAY_TO_SERVER);
        connection.sendToServer(player -> receive(bytes, NetworkDirection.PLAY_TO_SERVER, player));
    }

    public void send(PacketDistributor.PacketTarget target, Object message) {
        if (!(target.target() instanceof ServerPlayer player) || player.connection() == null) {
            return;
        }
        byte[] bytes = encode(message, NetworkDirection.PLAY_TO_CLIENT);
        player.connection().sendToClient(client -> receive(bytes, NetworkDirection.PLAY_TO_CLIENT, null));
    }

    @SuppressWarnings("unchecked")
    private <M> byte[] encode(Object message, NetworkDirection direction) {
        Message<M> registered = (Message<M>) byType.get(message.getClass());
        if (registered == null) {
            throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        }
        if (registered.direction.isPresent() && registered.direction.get() != direction) {
            throw new IllegalStateException(message.getClass().getSimpleName() + " may not be sent " + direction);
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        buffer.m_130130_(registered.index);
        registered.encoder.accept((M) message, buffer);
        byte[] bytes = new byte[buffer.unwrap().readableBytes()];
        buffer.unwrap().readBytes(bytes);
        return bytes;
    }

    private void receive(byte[] bytes, NetworkDirection direction, ServerPlayer sender) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
        Message<?> message = byIndex.get(buffer.m_130242_());
        // Forge logs an unknown index and drops the packet; this stub throws.
        if (message == null) {
            throw new IllegalStateException("Unknown message index on " + name);
        }
        message.handle(buffer, new NetworkEvent.Context(direction, sender));
    }

    private record Message<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                              Optional<NetworkDirection> direction) {
        void handle(FriendlyByteBuf buffer, NetworkEvent.Context context) {
            M decoded = decoder.apply(buffer);
            handler.accept(decoded, () -> context);
        }
    }
}
