// Stand-in for the host class Minecraft (Minecraft 1.20.1): the client, with its current screen, its gui and
// the connection to the server it plays on. Work handed to it runs on its next tick.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class Minecraft {
    public static final int GUI_WIDTH = 640;
    public static final int GUI_HEIGHT = 360;

    private static Minecraft instance;

    /** screen */
    public @Nullable Screen f_91080_;
    /** gui */
    public final Gui f_91065_;
    private final Font font = new Font();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private @Nullable Connection connection;
    private @Nullable LocalPlayer player;

    public Minecraft(Consumer<String> out) {
        this.f_91065_ = new Gui(out);
        instance = this;
    }

    /** getInstance */
    public static Minecraft m_91087_() {
        return instance;
    }

    public Font font() {
        return font;
    }

    public @Nullable Connection connection() {
        return connection;
    }

    public @Nullable LocalPlayer player() {
        return player;
    }

    /** Joins the server as the connection's player. */
    public void connect(Connection connection, Level level, GameProfile profile) {
        this.connection = connection;
        this.player = new LocalPlayer(this, level, profile);
    }

    public void disconnect() {
        m_91152_(null);
        this.connection = null;
        this.player = null;
    }

    /** setScreen: the old screen is dropped and the new one initialised. */
    public void m_91152_(@Nullable Screen screen) {
        this.f_91080_ = screen;
        if (screen != null) {
            screen.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    public synchronized void execute(Runnable task) {
        tasks.add(task);
    }

    public void tick() {
        Runnable task;
        while ((task = nextTask()) != null) {
            task.run();
        }
        if (player != null) {
            connection.sendToServer(ServerPlayer::moveFromClient);
            player.m_36335_().tick();
        }
        if (f_91080_ != null) {
            f_91080_.m_86600_();
        }
    }

    private synchronized Runnable nextTask() {
        return tasks.poll();
    }

    /** A system message from the server: the action bar or the chat, shown in the next frame. */
    public void onSystemMessage(Component message, boolean actionBar) {
        if (actionBar) {
            f_91065_.m_93063_(message, false);
        } else {
            f_91065_.addChat(message);
        }
    }

    /** A cooldown the server started on the player's item. */
    public void onCooldown(Item item, int ticks) {
        execute(() -> {
            if (player != null) {
                player.m_36335_().m_41524_(item, ticks);
            }
        });
    }
}
