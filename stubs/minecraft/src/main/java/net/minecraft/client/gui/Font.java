// Stand-in for the host class Font (Minecraft 1.20.1): every glyph is 6 pixels wide.
package net.minecraft.client.gui;

public class Font {
    public static final int GLYPH_WIDTH = 6;
    /** lineHeight */
    public final int f_92710_ = 9;

    /** width */
    public int m_92895_(String text) {
        return text.codePointCount(0, text.length()) * GLYPH_WIDTH;
    }

    /** plainSubstrByWidth: the longest prefix that fits. */
    public String m_92834_(String text, int width) {
        int fits = Math.max(0, width / GLYPH_WIDTH);
        int codePoints = text.codePointCount(0, text.length());
        return codePoints <= fits ? text : text.substring(0, text.offsetByCodePoints(0, fits));
    }
}
