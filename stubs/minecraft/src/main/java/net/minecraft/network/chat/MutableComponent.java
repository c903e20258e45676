// Stand-in for the host class MutableComponent (Minecraft 1.20.1).
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.IllegalFormatException;

import net.minecraft.locale.Language;

import org.jetbrains.annotations.Nullable;

public final class MutableComponent implements Component {
    private final @Nullable String literal;
    private final @Nullable String key;
    private final Object[] args;

    MutableComponent(@Nullable String literal, @Nullable String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public @Nullable String getKey() {
        return key;
    }

    @Override
    public String getString() {
        if (literal != null) {
            return literal;
        }
        Object[] values = Arrays.stream(args).map(arg -> arg instanceof Component component ? component.getString() : arg).toArray();
        String pattern = Language.getOrDefault(key);
        try {
            // Uses Java's String.format, skipped without arguments; Minecraft reads only %s, %n$s
            // and %%, turning %% into % even then.
            return values.length == 0 ? pattern : String.format(pattern, values);
        } catch (IllegalFormatException exception) {
            return pattern;
        }
    }

    @Override
    public String toString() {
        return getString();
    }
}
