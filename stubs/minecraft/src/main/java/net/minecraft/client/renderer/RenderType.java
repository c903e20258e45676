// Stand-in for the host class RenderType (Minecraft 1.20.1): a named draw layer with its texture.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public final class RenderType {
    private final String name;
    private final ResourceLocation texture;

    private RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    /** entitySolid */
    public static RenderType m_110458_(ResourceLocation texture) {
        // Each call builds a new object compared by identity, unlike the game, which caches one
        // per texture.
        return new RenderType("entity_solid", texture);
    }

    /** entityTranslucentEmissive */
    public static RenderType m_234338_(ResourceLocation texture) {
        return new RenderType("entity_translucent_emissive", texture);
    }

    public String name() {
        return name;
    }

    public ResourceLocation texture() {
        return texture;
    }

    @Override
    public String toString() {
        return name + "[" + texture + "]";
    }
}
