/*
 * Draws a creature out of flat-colored boxes rather than a model. The render method reads the
 * entity's scale, two packed RGB colors and body plan, and computes one animation offset. It then
 * hands all of these to one builder for that body plan. Each builder places boxes through cube,
 * either directly or via leg, and cube writes six faces through quad and vertex into the single
 * buffer obtained for LAYER. The stride offset is the only animated input: builders add it to or
 * subtract it from vertical positions so that paired limbs move against each other.
 */
package dev.bratavik.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.bratavik.entity.ProceduralCreatureEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class ProceduralCreatureRenderer extends EntityRenderer<ProceduralCreatureEntity> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("textures/block/white_concrete.png");
    private static final RenderType LAYER = RenderType.m_110458_(TEXTURE);

    public ProceduralCreatureRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.45f;
    }

    public void m_7392_(ProceduralCreatureEntity entity, float yaw, float tickDelta, PoseStack matrices, MultiBufferSource consumers, int light) {
        matrices.m_85836_();
        float scale = entity.phenotypeScale();
        matrices.m_85841_(scale, scale, scale);
        VertexConsumer vertices = consumers.m_6299_(LAYER);
        int primary = entity.getPrimaryColor();
        int accent = entity.getAccentColor();
        // The stride shared by all body plans is ticks plus partial tick, times 0.42, passed
        // through m_14031_, then times 0.18. The builders use its sign as well as its size, and
        // the flying and aquatic builders use only its absolute value.
        float gait = Mth.m_14031_((entity.f_19797_ + tickDelta) * 0.42f) * 0.18f;
        // The six cases have no default, so any other constant draws no boxes but still reaches
        // super.
        switch (entity.getBodyPlan()) {
            case QUADRUPED -> quadruped(matrices, vertices, light, primary, accent, gait);
            case BIPED -> biped(matrices, vertices, light, primary, accent, gait);
            case ARTHROPOD -> arthropod(matrices, vertices, light, primary, accent, gait);
            case FLYING -> flying(matrices, vertices, light, primary, accent, gait);
            case AQUATIC -> aquatic(matrices, vertices, light, primary, accent, gait);
            case MIXED -> mixed(matrices, vertices, light, primary, accent, gait);
        }
        matrices.m_85849_();
        super.m_7392_(entity, yaw, tickDelta, matrices, consumers, light);
    }

    /**
     * Body with the accent head toward negative z, then four corner legs. Front-left and
     * back-right take +stride and the other diagonal takes -stride, so diagonal pairs alternate.
     */
    private static void quadruped(PoseStack m, VertexConsumer v, int light, int primary, int accent, float stride) {
        cube(m,v,light,primary,0,0.75f,0,0.85f,0.55f,1.15f); cube(m,v,light,accent,0,1.03f,-0.68f,0.55f,0.52f,0.50f);
        leg(m,v,light,primary,-0.28f,-0.32f,stride); leg(m,v,light,primary,0.28f,-0.32f,-stride); leg(m,v,light,primary,-0.28f,0.38f,-stride); leg(m,v,light,primary,0.28f,0.38f,stride);
    }
    /**
     * Upright torso with the head above it. Arms hang at x = ±0.50, and each arm moves with the
     * same sign as the leg on its side.
     */
    private static void biped(PoseStack m, VertexConsumer v, int light, int primary, int accent, float stride) {
        cube(m,v,light,primary,0,1.05f,0,0.72f,0.88f,0.42f); cube(m,v,light,accent,0,1.68f,0,0.54f,0.48f,0.50f);
        cube(m,v,light,accent,-0.50f,1.08f+stride,0,0.20f,0.80f,0.20f); cube(m,v,light,accent,0.50f,1.08f-stride,0,0.20f,0.80f,0.20f);
        leg(m,v,light,primary,-0.22f,0,stride); leg(m,v,light,primary,0.22f,0,-stride);
    }
    private static void arthropod(PoseStack m, VertexConsumer v, int light, int primary, int accent, float stride) {
        cube(m,v,light,primary,0,0.55f,0.15f,0.95f,0.38f,1.15f); cube(m,v,light,accent,0,0.58f,-0.62f,0.58f,0.42f,0.48f);
        // Three segments per side at z -0.32, 0.04 and 0.40. The middle one takes +stride and the
        // two ends take -stride, so neighbours on the same side move in opposite directions.
        for (int side : new int[]{-1,1}) for (int i=0; i<3; i++) cube(m,v,light,accent,side*0.64f,0.42f+(i==1?stride:-stride),-0.32f+i*0.36f,0.55f,0.10f,0.12f);
    }
    private static void flying(PoseStack m, VertexConsumer v, int light, int primary, int accent, float stride) {
        cube(m,v,light,primary,0,1.05f,0,0.58f,0.52f,0.82f); cube(m,v,light,accent,0,1.22f,-0.48f,0.42f,0.40f,0.36f);
        // Because the absolute value drops stride's sign, both wings lift together and never sit
        // lower than 0.10 above 1.08.
        float wing=0.10f+Math.abs(stride); cube(m,v,light,accent,-0.70f,1.08f+wing,0.08f,0.85f,0.08f,0.62f); cube(m,v,light,accent,0.70f,1.08f+wing,0.08f,0.85f,0.08f,0.62f);
    }
    private static void aquatic(PoseStack m, VertexConsumer v, int light, int primary, int accent, float stride) {
        // The tail fin sits behind the body at z 0.82. Its height grows by |stride| around a fixed
        // center, so it pulses rather than swings.
        cube(m,v,light,primary,0,0.70f,0,0.70f,0.58f,1.25f); cube(m,v,light,accent,0,0.70f,0.82f,0.10f,0.78f+Math.abs(stride),0.65f);
        cube(m,v,light,accent,-0.48f,0.62f,0.05f,0.38f,0.08f,0.50f); cube(m,v,light,accent,0.48f,0.62f,0.05f,0.38f,0.08f,0.50f);
    }
    private static void mixed(PoseStack m, VertexConsumer v, int light, int primary, int accent, float stride) {
        // Reuses the quadruped, then adds two thin accent spikes at y 1.42 above the head position
        // at z -0.72.
        quadruped(m,v,light,primary,accent,stride); cube(m,v,light,accent,-0.20f,1.42f,-0.72f,0.11f,0.42f,0.11f); cube(m,v,light,accent,0.20f,1.42f,-0.72f,0.11f,0.42f,0.11f);
    }
    /**
     * Every leg is the same 0.20 x 0.65 x 0.22 box centered at height 0.32 plus stride, so legs
     * differ only in x, z and the sign of stride.
     */
    private static void leg(PoseStack m, VertexConsumer v, int light, int color, float x, float z, float stride) { cube(m,v,light,color,x,0.32f+stride,z,0.20f,0.65f,0.22f); }

    /**
     * All corner coordinates below are ±0.5 around the origin, so sx, sy and sz act as full edge
     * lengths of a box centered on (cx, cy, cz).
     */
    private static void cube(PoseStack m, VertexConsumer v, int light, int color, float cx, float cy, float cz, float sx, float sy, float sz) {
        m.m_85836_(); m.m_252880_(cx,cy,cz); m.m_85841_(sx,sy,sz);
        PoseStack.Pose pose = m.m_85850_(); Matrix4f pos = pose.m_252922_(); Matrix3f normal = pose.m_252943_();
        // Unpacks 0xRRGGBB into 0..1 channels and ignores the top byte. For example, 0xFF8000
        // gives r = 1.0, g = 128/255 ≈ 0.502 and b = 0.
        float r=((color>>16)&255)/255f, g=((color>>8)&255)/255f, b=(color&255)/255f;
        // Writes six faces in the order -z, +z, -x, +x, +y, -y. Each face's normal points along
        // its own axis, away from the box center.
        quad(v,pos,normal,light,r,g,b,0,0,-1,-.5f,-.5f,-.5f,.5f,-.5f,-.5f,.5f,.5f,-.5f,-.5f,.5f,-.5f);
        quad(v,pos,normal,light,r,g,b,0,0,1,.5f,-.5f,.5f,-.5f,-.5f,.5f,-.5f,.5f,.5f,.5f,.5f,.5f);
        quad(v,pos,normal,light,r,g,b,-1,0,0,-.5f,-.5f,.5f,-.5f,-.5f,-.5f,-.5f,.5f,-.5f,-.5f,.5f,.5f);
        quad(v,pos,normal,light,r,g,b,1,0,0,.5f,-.5f,-.5f,.5f,-.5f,.5f,.5f,.5f,.5f,.5f,.5f,-.5f);
        quad(v,pos,normal,light,r,g,b,0,1,0,-.5f,.5f,-.5f,.5f,.5f,-.5f,.5f,.5f,.5f,-.5f,.5f,.5f);
        quad(v,pos,normal,light,r,g,b,0,-1,0,-.5f,-.5f,.5f,.5f,-.5f,.5f,.5f,-.5f,-.5f,-.5f,-.5f,-.5f);
        m.m_85849_();
    }
    private static void quad(VertexConsumer v, Matrix4f p, Matrix3f n, int light, float r, float g, float b, float nx, float ny, float nz,
                             float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, float cz, float dx, float dy, float dz) {
        // Corners a, b, c and d get UV (0,1), (1,1), (1,0) and (0,0), so every face maps the whole
        // texture exactly once.
        vertex(v,p,n,light,r,g,b,ax,ay,az,0,1,nx,ny,nz); vertex(v,p,n,light,r,g,b,bx,by,bz,1,1,nx,ny,nz);
        vertex(v,p,n,light,r,g,b,cx,cy,cz,1,0,nx,ny,nz); vertex(v,p,n,light,r,g,b,dx,dy,dz,0,0,nx,ny,nz);
    }
    private static void vertex(VertexConsumer v, Matrix4f p, Matrix3f n, int light, float r, float g, float b,
                               float x, float y, float z, float u, float vv, float nx, float ny, float nz) {
        // Alpha is fixed at 1, and light is raised to at least 240. A light of 0 becomes 240,
        // while larger values pass through unchanged.
        v.m_252986_(p,x,y,z).m_85950_(r,g,b,1).m_7421_(u,vv).m_86008_(OverlayTexture.f_118083_).m_85969_(Math.max(light,240)).m_252939_(n,nx,ny,nz).m_5752_();
    }
    /**
     * Every creature uses the same texture; the per-creature look comes only from vertex colors.
     */
    public ResourceLocation m_5478_(ProceduralCreatureEntity entity) { return TEXTURE; }
}
