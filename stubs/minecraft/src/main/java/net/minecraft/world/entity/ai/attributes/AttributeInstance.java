// Stand-in for the host class AttributeInstance (Minecraft 1.20.1): one attribute's value on an entity.
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
    private final Attribute attribute;
    private double baseValue;

    public AttributeInstance(Attribute attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = baseValue;
    }

    public Attribute getAttribute() {
        return attribute;
    }

    /** setBaseValue */
    public void m_22100_(double value) {
        this.baseValue = value;
    }

    /** getValue: the stand-in has no modifiers, so this is the base value. */
    public double m_22135_() {
        return baseValue;
    }
}
