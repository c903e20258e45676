/*
 * Produces two normalized forms of a player prompt: a case-folded canonical form for keys and a
 * case-keeping form for the model. Both apply NFKC and then sanitizeCompatible, which drops
 * control, format and lone surrogate characters, collapses whitespace runs into single spaces,
 * trims both ends and caps the result at 256 code points.
 */
package dev.bratavik.world;

import java.text.Normalizer;
import java.util.Locale;

/** Normalizes player prompts. */
public final class PromptNormalizer {
    public static final int MAX_PROMPT_CODE_POINTS = 256;

    private PromptNormalizer() {
    }

    /** Key form: NFKC, lower case, with ё folded to е. */
    public static String canonicalPrompt(String prompt) {
        // Null and empty prompts both give the empty string.
        if (prompt == null || prompt.isEmpty()) return "";
        String compatible = Normalizer.normalize(prompt, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT)
                .replace('\u0451', '\u0435');
        return sanitizeCompatible(compatible);
    }

    /** Model form keeps case, but still removes control characters and collapses whitespace. */
    public static String modelPrompt(String prompt) {
        if (prompt == null || prompt.isEmpty()) return "";
        return sanitizeCompatible(Normalizer.normalize(prompt, Normalizer.Form.NFKC));
    }

    private static String sanitizeCompatible(String compatible) {
        StringBuilder result = new StringBuilder(Math.min(compatible.length(), MAX_PROMPT_CODE_POINTS));
        boolean pendingSpace = false;
        int writtenCodePoints = 0;
        // The cap counts code points, not chars, so a supplementary character uses one slot.
        for (int offset = 0; offset < compatible.length() && writtenCodePoints < MAX_PROMPT_CODE_POINTS; ) {
            int codePoint = compatible.codePointAt(offset);
            offset += Character.charCount(codePoint);
            if (Character.isWhitespace(codePoint)) {
                // A space is owed only once something has been written, so leading whitespace
                // disappears; it is emitted only before the next kept character, so trailing
                // whitespace disappears too.
                pendingSpace = !result.isEmpty();
                continue;
            }
            if (isUnsafeControl(codePoint)) continue;
            if (pendingSpace) {
                // Stops rather than write a space that would need the last slot: with 255 written,
                // the space plus a character would make 257, so the output never ends in a space.
                if (writtenCodePoints + 1 >= MAX_PROMPT_CODE_POINTS) break;
                result.append(' ');
                writtenCodePoints++;
                pendingSpace = false;
            }
            result.appendCodePoint(codePoint);
            writtenCodePoints++;
        }
        return result.toString();
    }

    private static boolean isUnsafeControl(int codePoint) {
        int type = Character.getType(codePoint);
        // Since codePointAt joins valid pairs, only unpaired surrogates reach the SURROGATE test.
        return Character.isISOControl(codePoint)
                || type == Character.FORMAT
                || type == Character.SURROGATE;
    }
}
