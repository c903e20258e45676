// Stand-in for the host class FallingBlock (Minecraft 1.20.1): sand, gravel and other blocks that fall.
package net.minecraft.world.level.block;

public class FallingBlock extends Block {
    public FallingBlock(Properties properties) {
        super(properties);
    }
}
