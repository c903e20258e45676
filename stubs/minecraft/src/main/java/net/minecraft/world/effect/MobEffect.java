// Stand-in for the host class MobEffect (Minecraft 1.20.1), named by its registry id.
package net.minecraft.world.effect;

public class MobEffect {
    private final String name;

    public MobEffect(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
