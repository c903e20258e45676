// Stand-in for the host class I18n (Minecraft 1.20.1).
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

public final class I18n {
    private I18n() {
    }

    /** exists */
    public static boolean m_118936_(String key) {
        return Language.has(key);
    }

    public static String get(String key) {
        return Language.getOrDefault(key);
    }
}
