/*
 * Draws a portal as three stacked, double-sided textured rectangles. Their size comes from the
 * entity's width and height, scaled by its render scale for the current partial tick. A time value
 * built from the tick count and the entity's visual seed shifts the texture sideways in each
 * layer, at a different speed and direction per layer. The entity's rotation and facing orient the
 * whole stack before drawing. Every vertex uses a fixed light value rather than the light passed
 * in.
 */
package dev.bratavik.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.bratavik.RicksPortalGunMod;
import dev.bratavik.entity.RickPortalEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class RickPortalRenderer extends EntityRenderer<RickPortalEntity> {
    private static final ResourceLocation TEXTURE = new ResourceLocation(RicksPortalGunMod.MOD_ID, "textures/entity/portal.png");
    private static final RenderType LAYER = RenderType.m_234338_(TEXTURE);

    public RickPortalRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0f;
        this.f_114478_ = 0f;
    }

    @Override
    public void m_7392_(RickPortalEntity entity, float yaw, float tickDelta, PoseStack matrices, MultiBufferSource vertexConsumers, int light) {
        matrices.m_85836_();
        float width = entity.m_20205_();
        float height = entity.m_20206_();
        float renderScale = entity.getRenderScale(tickDelta);
        matrices.m_85841_(renderScale, renderScale, renderScale);

        // Maps the low 16 bits of the seed to 0..1. For example, 0xFFFF gives 1.0 and 0x8000 gives
        // about 0.5, so portals with different seeds animate out of phase.
        float seedOffset = (entity.getVisualSeed() & 0xFFFFL) / 65535.0f;
        // Advances by 1.0 every 80 ticks, at 0.0125 per tick.
        float time = (entity.f_19797_ + tickDelta) * 0.0125f + seedOffset;
        Direction face = entity.getFacing();
        // First turns by 180 minus the entity's m_5675_ value. Floor and ceiling portals then get
        // an extra quarter turn, -90 for UP and +90 for DOWN; other facings keep only the first
        // rotation.
        matrices.m_252781_(Axis.f_252436_.m_252977_(180.0f - entity.m_5675_(tickDelta)));
        if (face == Direction.UP) {
            matrices.m_252781_(Axis.f_252529_.m_252977_(-90.0f));
        } else if (face == Direction.DOWN) {
            matrices.m_252781_(Axis.f_252529_.m_252977_(90.0f));
        }

        VertexConsumer vertices = vertexConsumers.m_6299_(LAYER);
        // Outer halo: 10% wider and 5% taller, offset 0.018 toward +z, with low alpha 96 and a
        // slow phase.
        drawLayer(matrices, vertices, width * 1.10f, height * 1.05f, 0.018f, time * 0.47f,  50, 255,  94, 96);
        // Core layer at exact size, with the highest alpha and a phase that runs backward.
        drawLayer(matrices, vertices, width,           height,         0.000f, -time,        110, 255, 139, 220);
        // Inner layer at 88% by 92% size, offset 0.018 toward -z, with the fastest phase and
        // lowest alpha. The ±0.018 offsets keep the three planes apart.
        drawLayer(matrices, vertices, width * 0.88f,   height * 0.92f, -0.018f, time * 1.37f, 188, 255, 198, 82);
        matrices.m_85849_();
        super.m_7392_(entity, yaw, tickDelta, matrices, vertexConsumers, light);
    }

    /**
     * Emits a front quad with normal +z and a back quad with normal -z at the same four corners,
     * so each layer shows from both sides.
     */
    private static void drawLayer(PoseStack matrices, VertexConsumer vertices, float width, float height, float zOffset, float turns, int red, int green, int blue, int alpha) {
        PoseStack.Pose entry = matrices.m_85850_();
        Matrix4f position = entry.m_252922_();
        Matrix3f normal = entry.m_252943_();
        float halfWidth = width * 0.5f;
        float halfHeight = height * 0.5f;
        // u0 swings within ±0.025 and u1 stays exactly one unit beyond it, so the visible texture
        // width never changes. For example, turns 0.25 gives u0 = 0.025 and u1 = 1.025.
        float u0 = (float) Math.sin(turns * Math.PI * 2.0) * 0.025f;
        float u1 = u0 + 1.0f;

        vertex(vertices, position, normal, -halfWidth, -halfHeight, zOffset, u0, 1.0f, red, green, blue, alpha);
        vertex(vertices, position, normal, halfWidth, -halfHeight, zOffset, u1, 1.0f, red, green, blue, alpha);
        vertex(vertices, position, normal, halfWidth, halfHeight, zOffset, u1, 0.0f, red, green, blue, alpha);
        vertex(vertices, position, normal, -halfWidth, halfHeight, zOffset, u0, 0.0f, red, green, blue, alpha);

        // The back corners are listed in the opposite order with u swapped along with them, so a
        // viewer behind the portal sees the texture the same way round as one in front.
        vertexBack(vertices, position, normal, halfWidth, -halfHeight, zOffset, u0, 1.0f, red, green, blue, alpha);
        vertexBack(vertices, position, normal, -halfWidth, -halfHeight, zOffset, u1, 1.0f, red, green, blue, alpha);
        vertexBack(vertices, position, normal, -halfWidth, halfHeight, zOffset, u1, 0.0f, red, green, blue, alpha);
        vertexBack(vertices, position, normal, halfWidth, halfHeight, zOffset, u0, 0.0f, red, green, blue, alpha);
    }

    private static void vertex(VertexConsumer vertices, Matrix4f position, Matrix3f normal, float x, float y, float z, float u, float v, int red, int green, int blue, int alpha) {
        // Ignores the light passed to render and uses the constant 15728880 for every vertex. The
        // normal is +z in the layer's local frame.
        vertices.m_252986_(position, x, y, z).m_6122_(red, green, blue, alpha).m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(normal, 0.0f, 0.0f, 1.0f).m_5752_();
    }

    private static void vertexBack(VertexConsumer vertices, Matrix4f position, Matrix3f normal, float x, float y, float z, float u, float v, int red, int green, int blue, int alpha) {
        // Same as vertex, but with normal -z for the back face.
        vertices.m_252986_(position, x, y, z).m_6122_(red, green, blue, alpha).m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(normal, 0.0f, 0.0f, -1.0f).m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(RickPortalEntity entity) {
        return TEXTURE;
    }
}
