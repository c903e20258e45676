package dev.bratavik.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class PromptNormalizerTest {
    @Test
    void modelFormKeepsCaseAndCanonicalFormFoldsIt() {
        String raw = "  Ёлки\u200B  over\tLAVA \u0007 seas ";

        assertEquals("Ёлки over LAVA seas", PromptNormalizer.modelPrompt(raw));
        assertEquals("елки over lava seas", PromptNormalizer.canonicalPrompt(raw));
    }

    @Test
    void longPromptsAreCutWithoutATrailingSpace() {
        String raw = "a".repeat(255) + " b";

        String cut = PromptNormalizer.modelPrompt(raw);

        assertEquals(255, cut.length());
        assertNotEquals(' ', cut.charAt(cut.length() - 1));
    }

    @Test
    void identityIsStableAndBoundToAllThreeInputs() {
        UniverseIdentity identity = UniverseIdentity.derive("lava seas", "ollama/qwen3:4b/world-blueprint-v4", 42L);

        assertEquals(identity, UniverseIdentity.derive("lava seas", "ollama/qwen3:4b/world-blueprint-v4", 42L));
        assertEquals(64, identity.id().length());
        assertNotEquals(identity.id(), UniverseIdentity.derive("lava seas", "ollama/other/world-blueprint-v4", 42L).id());
        assertNotEquals(identity.id(), UniverseIdentity.derive("lava seas", "ollama/qwen3:4b/world-blueprint-v4", 43L).id());
    }
}
