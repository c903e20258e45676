// Stand-in for the host class GuiGraphics (Minecraft 1.20.1): records what a screen draws instead of drawing it.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    private final List<String> strings = new ArrayList<>();
    private int fills;

    public List<String> strings() {
        return strings;
    }

    public int fills() {
        return fills;
    }

    /** fill */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        fills++;
    }

    /** drawCenteredString */
    public void m_280653_(Font font, Component text, int x, int y, int color) {
        strings.add(text.getString());
    }

    /** drawCenteredString */
    public void m_280137_(Font font, String text, int x, int y, int color) {
        strings.add(text);
    }

    /** drawString: returns the x after the text. */
    public int m_280430_(Font font, Component text, int x, int y, int color) {
        return m_280488_(font, text.getString(), x, y, color);
    }

    /** drawString: returns the x after the text. */
    public int m_280488_(Font font, String text, int x, int y, int color) {
        strings.add(text);
        return x + font.m_92895_(text);
    }
}
