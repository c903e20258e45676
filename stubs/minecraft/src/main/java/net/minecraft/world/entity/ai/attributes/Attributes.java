// Stand-in for the host class Attributes (Minecraft 1.20.1).
package net.minecraft.world.entity.ai.attributes;

/**
 * Only four of vanilla's attributes are defined here.
 */
public final class Attributes {
    /** max_health */
    public static final Attribute f_22276_ = new Attribute("generic.max_health", 20.0D);
    /** follow_range */
    public static final Attribute f_22277_ = new Attribute("generic.follow_range", 32.0D);
    /** movement_speed */
    public static final Attribute f_22279_ = new Attribute("generic.movement_speed", 0.7D);
    /** attack_damage */
    public static final Attribute f_22281_ = new Attribute("generic.attack_damage", 2.0D);

    private Attributes() {
    }
}
