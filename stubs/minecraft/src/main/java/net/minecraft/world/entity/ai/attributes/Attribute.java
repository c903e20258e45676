// Stand-in for the host class Attribute (Minecraft 1.20.1).
package net.minecraft.world.entity.ai.attributes;

/**
 * Default is stored but, unlike the host, unreadable.
 */
public class Attribute {
    private final String descriptionId;
    private final double defaultValue;

    public Attribute(String descriptionId, double defaultValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
    }

    @Override
    public String toString() {
        return descriptionId;
    }
}
