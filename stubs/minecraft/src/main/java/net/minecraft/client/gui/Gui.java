// Stand-in for the host class Gui (Minecraft 1.20.1): the action bar and chat, shown as console lines.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class Gui {
    private final Consumer<String> out;
    private final List<String> chat = new ArrayList<>();
    private String overlayMessage = "";

    public Gui(Consumer<String> out) {
        this.out = out;
    }

    /** setOverlayMessage: the line above the hotbar. */
    public void m_93063_(Component message, boolean animateColor) {
        this.overlayMessage = message.getString();
        out.accept("[action bar] " + overlayMessage);
    }

    public void addChat(Component message) {
        chat.add(message.getString());
        out.accept("[chat] " + message.getString());
    }

    public String overlayMessage() {
        return overlayMessage;
    }

    public List<String> chat() {
        return List.copyOf(chat);
    }
}
