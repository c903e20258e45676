/*
 * Renders the portal projectile as glowing tapered bolts built from raw quads. render pushes the
 * pose, turns it to point along the projectile's velocity, and draws two nested bolts through one
 * buffer. The outer bolt is at scale 1.45 with alpha 72 and the inner at scale 1.0 with alpha 245.
 * It then pops before the base render. Each bolt is two square frustums, tail to waist and waist
 * to tip, plus a cap over the tail. All are built from ring corner arrays that vertex writes with
 * fixed light and overlay.
 */
package dev.bratavik.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.bratavik.RicksPortalGunMod;
import dev.bratavik.entity.PortalProjectileEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class PortalProjectileRenderer extends EntityRenderer<PortalProjectileEntity> {
    private static final ResourceLocation TEXTURE = new ResourceLocation(
            RicksPortalGunMod.MOD_ID,
            "textures/entity/portal.png"
    );
    private static final RenderType LAYER = RenderType.m_234338_(TEXTURE);

    public PortalProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Zeroes two inherited renderer fields set by the superclass constructor.
        this.f_114477_ = 0.0F;
        this.f_114478_ = 0.0F;
    }

    @Override
    public void m_7392_(
            PortalProjectileEntity projectile,
            float entityYaw,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight
    ) {
        poseStack.m_85836_();
        alignWithVelocity(projectile.m_20184_(), poseStack);

        VertexConsumer buffer = bufferSource.m_6299_(LAYER);
        // The larger, more transparent shell is drawn first, around the smaller core at 1.0.
        drawBolt(poseStack, buffer, 1.45F, 48, 255, 82, 72);
        drawBolt(poseStack, buffer, 1.0F, 168, 255, 184, 245);

        poseStack.m_85849_();
        // The base render is called after the pop, so it sees the pose as it was passed in.
        super.m_7392_(projectile, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    private static void alignWithVelocity(
            Vec3 velocity,
            PoseStack poseStack
    ) {
        double horizontal = Math.sqrt(velocity.f_82479_ * velocity.f_82479_ + velocity.f_82481_ * velocity.f_82481_);
        // For near-zero velocity, no rotation is applied and the bolt keeps the entity's default
        // orientation.
        if (horizontal < 1.0E-5D && Math.abs(velocity.f_82480_) < 1.0E-5D) return;

        // Yaw comes from atan2(x, z), so velocity (1, 0, 0) gives 90 degrees and (0, 0, 1) gives
        // 0. Pitch comes from the vertical part against the horizontal length, so straight up
        // gives 90 even though yaw falls back to atan2(0, 0) = 0.
        float yaw = (float) Math.toDegrees(Math.atan2(velocity.f_82479_, velocity.f_82481_));
        float pitch = (float) Math.toDegrees(Math.atan2(velocity.f_82480_, horizontal));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(yaw));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-pitch));
    }

    private static void drawBolt(
            PoseStack poseStack,
            VertexConsumer buffer,
            float scale,
            int red,
            int green,
            int blue,
            int alpha
    ) {
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f position = pose.m_252922_();
        Matrix3f normal = pose.m_252943_();
        // Along z, at scale 1.45, the tail sits at -0.261, the waist at 0.116 and the tip at
        // 0.406. Half-widths there are about 0.065, 0.123 and 0.012, so the bolt swells toward the
        // waist and narrows almost to a point.
        float tail = -0.18F * scale;
        float waist = 0.08F * scale;
        float tip = 0.28F * scale;
        float tailSize = 0.045F * scale;
        float waistSize = 0.085F * scale;
        float tipSize = 0.008F * scale;

        drawSection(buffer, position, normal, tail, tailSize, waist, waistSize, red, green, blue, alpha);
        drawSection(buffer, position, normal, waist, waistSize, tip, tipSize, red, green, blue, alpha);
        // Only the tail is capped, facing -z. The tip square is tiny and left open.
        drawCap(buffer, position, normal, tail, tailSize, -1.0F, red, green, blue, alpha);
    }

    private static void drawSection(
            VertexConsumer buffer,
            Matrix4f position,
            Matrix3f normal,
            float firstZ,
            float firstSize,
            float secondZ,
            float secondSize,
            int red,
            int green,
            int blue,
            int alpha
    ) {
        // Both rings list corners in the same order, so index side in one lines up with index side
        // in the other.
        float[][] first = ring(firstSize, firstZ);
        float[][] second = ring(secondSize, secondZ);
        // normals[i] belongs to the edge from corner i to corner i+1. Edge 0 runs along y = -size,
        // edge 1 along x = +size, and so on. The normals stay flat and do not tilt with the taper.
        float[][] normals = {
                {0.0F, -1.0F, 0.0F},
                {1.0F, 0.0F, 0.0F},
                {0.0F, 1.0F, 0.0F},
                {-1.0F, 0.0F, 0.0F}
        };
        for (int side = 0; side < 4; side++) {
            // The mask wraps 3 back to 0, closing the fourth face between the last and first
            // corners.
            int next = (side + 1) & 3;
            float[] normalValue = normals[side];
            // Each face goes first ring then second ring, with v = 1 on the first ring and v = 0
            // on the second.
            vertex(buffer, position, normal, first[side], 0.0F, 1.0F, red, green, blue, alpha, normalValue);
            vertex(buffer, position, normal, first[next], 1.0F, 1.0F, red, green, blue, alpha, normalValue);
            vertex(buffer, position, normal, second[next], 1.0F, 0.0F, red, green, blue, alpha, normalValue);
            vertex(buffer, position, normal, second[side], 0.0F, 0.0F, red, green, blue, alpha, normalValue);
        }
    }

    private static void drawCap(
            VertexConsumer buffer,
            Matrix4f position,
            Matrix3f normal,
            float z,
            float size,
            float normalZ,
            int red,
            int green,
            int blue,
            int alpha
    ) {
        float[][] square = ring(size, z);
        float[] normalValue = {0.0F, 0.0F, normalZ};
        // Walking corners from 3 down to 0 reverses the ring's winding, so the square faces the
        // way its -z normal points. The u and v rules give corners 0 and 3 u = 0, and corners 0
        // and 1 v = 1, matching the sections.
        for (int index = 3; index >= 0; index--) {
            float u = index == 0 || index == 3 ? 0.0F : 1.0F;
            float v = index < 2 ? 1.0F : 0.0F;
            vertex(buffer, position, normal, square[index], u, v, red, green, blue, alpha, normalValue);
        }
    }

    /**
     * Corners run (-,-), (+,-), (+,+), (-,+) in x and y, a square of half-width size at depth z.
     * drawSection and drawCap depend on this order.
     */
    private static float[][] ring(float size, float z) {
        return new float[][] {
                {-size, -size, z},
                {size, -size, z},
                {size, size, z},
                {-size, size, z}
        };
    }

    private static void vertex(
            VertexConsumer buffer,
            Matrix4f position,
            Matrix3f normal,
            float[] point,
            float u,
            float v,
            int red,
            int green,
            int blue,
            int alpha,
            float[] normalValue
    ) {
        // Every vertex gets the same fixed light value, so the packedLight passed to render does
        // not affect the bolt.
        buffer.m_252986_(position, point[0], point[1], point[2])
                .m_6122_(red, green, blue, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(normal, normalValue[0], normalValue[1], normalValue[2])
                .m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(PortalProjectileEntity entity) {
        // The same texture that LAYER was built from.
        return TEXTURE;
    }
}
