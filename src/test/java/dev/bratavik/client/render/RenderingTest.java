/*
 * Draws entities through Game.renderEntity inside a game started by TestGame and measures the
 * vertices that were recorded. draw looks up the renderer registered for the entity's type and
 * returns the vertices grouped by render type. extent turns a vertex list into a length along one
 * axis, using the bounding box from RecordingBufferSource.box. The tests compare sizes at two
 * times or for two motions, and vertex counts across body plans, never exact coordinates. The last
 * test reads the mixin config from the classpath and uses reflection to check the recoil mixin's
 * injector signatures.
 */
package dev.bratavik.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.bratavik.TestGame;
import dev.bratavik.entity.PortalProjectileEntity;
import dev.bratavik.entity.ProceduralCreatureEntity;
import dev.bratavik.entity.RickPortalEntity;
import dev.bratavik.registry.ModEntities;
import dev.bratavik.world.WorldBlueprint;
import dev.bratavik.world.WorldSpec;

import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.main.Game;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.RecordingBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Job 14: each renderer draws its entity's geometry into the host's buffers. */
class RenderingTest {
    @TempDir Path dir;

    @Test
    void portalGrowsFromItsOpeningTickToMidLife() throws Exception {
        try (TestGame test = TestGame.start(dir)) {
            ServerLevel level = test.game.server().m_129783_();
            RickPortalEntity portal = new RickPortalEntity(ModEntities.RICK_PORTAL.get(), level);
            portal.m_7678_(0.5D, 66.0D, 4.5D, 0.0F, 0.0F);
            portal.configure(Level.f_46429_, Vec3.f_82478_, 0.0F, UUID.randomUUID(), UUID.randomUUID(), Direction.NORTH);
            level.m_7967_(portal);

            // The same portal is drawn right after it is added, and again after the game has
            // ticked through half of LIFETIME_TICKS.
            float openingWidth = width(draw(test, portal), 0);
            test.game.tick(RickPortalEntity.LIFETIME_TICKS / 2);
            float midLifeWidth = width(draw(test, portal), 0);

            // The opening width must be nearly zero, and the mid-life width must be 1.10 times
            // portal.m_20205_(), within 0.01.
            assertTrue(openingWidth < 0.01F, "opening width " + openingWidth);
            assertEquals(portal.m_20205_() * 1.10F, midLifeWidth, 0.01F);
        }
    }

    @Test
    void creatureIsDrawnFromItsBodyPlan() throws Exception {
        try (TestGame test = TestGame.start(dir)) {
            List<Integer> vertexCounts = new ArrayList<>();
            for (WorldBlueprint.BodyPlan plan : List.of(WorldBlueprint.BodyPlan.QUADRUPED, WorldBlueprint.BodyPlan.FLYING,
                    WorldBlueprint.BodyPlan.ARTHROPOD)) {
                ProceduralCreatureEntity creature = ModEntities.PROCEDURAL_CREATURE.get().m_20615_(test.game.server().m_129783_());
                // Each creature gets the default base with seed 5 and only fauna set, so the body
                // plan is the one thing that changes between the three draws.
                WorldBlueprint base = WorldBlueprint.fromLegacy(WorldSpec.defaults("creatures", 5L));
                creature.configure(new WorldBlueprint(base.base(), null, null, null, null,
                        new WorldBlueprint.Fauna(WorldBlueprint.FaunaMode.ALIEN, plan, WorldBlueprint.FaunaSize.NORMAL, 0.5, 0.0, 2),
                        null));
                creature.m_7678_(2.5D, 64.0D, 2.5D, 0.0F, 0.0F);
                // Only the vertex list of the first render type in the map is counted.
                vertexCounts.add(draw(test, creature).values().iterator().next().size());
            }
            // Six, four and eight cubes of 24 vertices each.
            assertEquals(List.of(144, 96, 192), vertexCounts);
        }
    }

    @Test
    void projectileIsDrawnAlongItsMotion() throws Exception {
        try (TestGame test = TestGame.start(dir)) {
            ServerPlayer player = test.game.requirePlayer();
            PortalProjectileEntity projectile = new PortalProjectileEntity(player.m_9236_(), player, "main:overworld");
            // The motion is set along x and then along z. Each drawing must be more than twice as
            // long along the motion axis as across it.
            projectile.m_20256_(new Vec3(2.0D, 0.0D, 0.0D));
            List<RecordingBufferSource.Vertex> alongX = draw(test, projectile).values().iterator().next();
            projectile.m_20256_(new Vec3(0.0D, 0.0D, 2.0D));
            List<RecordingBufferSource.Vertex> alongZ = draw(test, projectile).values().iterator().next();

            assertTrue(extent(alongX, 0) > 2.0F * extent(alongX, 2));
            assertTrue(extent(alongZ, 2) > 2.0F * extent(alongZ, 0));
        }
    }

    @Test
    void recoilMixinIsAClientMixinOnTheHeldItemRenderer() throws Exception {
        JsonObject config;
        try (InputStreamReader reader = new InputStreamReader(
                getClass().getClassLoader().getResourceAsStream("bratavik.mixins.json"), StandardCharsets.UTF_8)) {
            config = JsonParser.parseReader(reader).getAsJsonObject();
        }
        // The class name is the config's package joined to the first client entry, so the recoil
        // mixin must stay first in that list.
        String name = config.get("package").getAsString() + "." + config.getAsJsonArray("client").get(0).getAsString();
        Method target = Arrays.stream(ItemInHandRenderer.class.getMethods())
                .filter(method -> method.getName().equals("m_109371_")).findFirst().orElseThrow();
        // The target is the first public method with that name. Each handler must take the
        // target's parameter types followed by CallbackInfo, the shape of an @Inject handler on a
        // void method.
        List<Class<?>> expected = new ArrayList<>(List.of(target.getParameterTypes()));
        expected.add(CallbackInfo.class);
        int injectors = 0;
        for (Method handler : Class.forName(name).getDeclaredMethods()) {
            Inject inject = handler.getAnnotation(Inject.class);
            if (inject != null) {
                assertEquals(List.of("m_109371_"), List.of(inject.method()));
                assertEquals(expected, List.of(handler.getParameterTypes()));
                injectors++;
            }
        }
        // Exactly two injectors must target that method.
        assertEquals(2, injectors);
    }

    /**
     * The suppression covers the cast of the renderer found in the map to EntityRenderer<Entity>.
     */
    @SuppressWarnings("unchecked")
    private static java.util.Map<net.minecraft.client.renderer.RenderType, List<RecordingBufferSource.Vertex>> draw(
            TestGame test, Entity entity) {
        EntityRenderer<Entity> renderer = (EntityRenderer<Entity>) test.game.renderers()
                .get(BuiltInRegistries.ENTITY_TYPE.m_7981_(entity.getType()));
        return Game.renderEntity(renderer, entity, entity).vertices();
    }

    private static float width(java.util.Map<?, List<RecordingBufferSource.Vertex>> drawn, int axis) {
        return extent(drawn.values().iterator().next(), axis);
    }

    private static float extent(List<RecordingBufferSource.Vertex> vertices, int axis) {
        // Indices 0 to 2 of box are taken as the minimum corner and 3 to 5 as the maximum, so axis
        // 0 gives the size along x and axis 2 the size along z.
        float[] box = RecordingBufferSource.box(vertices);
        return box[axis + 3] - box[axis];
    }
}
