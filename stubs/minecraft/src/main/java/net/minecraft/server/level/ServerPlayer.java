// Stand-in for the host class ServerPlayer (Minecraft 1.20.1): the player on the server, linked to its client.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.Set;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private @Nullable Connection connection;
    private boolean disconnected;
    private Vec3 clientMotion = Vec3.f_82478_;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    @Override
    protected ItemCooldowns createItemCooldowns() {
        // The cooldown is also sent to the client, where the held-item renderer reads it.
        return new ItemCooldowns() {
            @Override
            protected void onCooldownStarted(Item item, int ticks) {
                if (connection != null) {
                    connection.sendToClient(client -> client.onCooldown(item, ticks));
                }
            }
        };
    }

    @Override
    public MinecraftServer m_20194_() {
        return server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) m_9236_();
    }

    public @Nullable Connection connection() {
        return connection;
    }

    public void setConnection(@Nullable Connection connection) {
        this.connection = connection;
    }

    /** hasDisconnected */
    public boolean m_9232_() {
        return disconnected;
    }

    public void disconnect() {
        this.disconnected = true;
        this.connection = null;
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        if (connection != null) {
            connection.sendToClient(client -> client.onSystemMessage(message, actionBar));
        }
    }

    /**
     * The move the client makes for its own player each tick, sent back as its position. The client keeps its own
     * motion; the server's reaches it only when marked (hurtMarked), or as the stop a teleport brings.
     */
    public void moveFromClient() {
        if (f_19864_) {
            f_19864_ = false;
        } else {
            m_20256_(clientMotion);
        }
        physicsStep();
        clientMotion = m_20184_();
    }

    /** teleportTo: moves the player into another level (or within its own). */
    public boolean m_264318_(ServerLevel destination, double x, double y, double z, Set<RelativeMovement> relative,
                             float yRot, float xRot) {
        ServerLevel origin = serverLevel();
        if (origin != destination) {
            origin.removePlayer(this);
            setLevel(destination);
            destination.addPlayer(this);
        }
        m_7678_(x, y, z, yRot, xRot);
        // With no relative movement the client's position packet stops its motion.
        clientMotion = Vec3.f_82478_;
        return true;
    }
}
