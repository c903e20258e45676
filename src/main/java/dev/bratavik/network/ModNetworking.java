/*
 * Defines a single SimpleChannel for the portal gun and every message sent over it, plus the
 * server-side rules applied to incoming requests. Clients send create, cancel, select and rename
 * requests through the send helpers. Each handler queues its work with enqueueWork, then checks
 * that the sender holds the portal gun and, for create and rename, that it is not sending too
 * often. It then hands off to PortalCreationQueue or UniverseManager. Replies go back as
 * CatalogS2C (selectable worlds and dimensions) or StatusS2C (a translation key for one request
 * id). The per-player tick maps are static state shared by all players and emptied by clearRuntime
 * and handleDisconnect.
 */
package dev.bratavik.network;

import dev.bratavik.RicksPortalGunMod;
import dev.bratavik.client.ForgeClientNetworking;
import dev.bratavik.portal.PortalCreationQueue;
import dev.bratavik.portal.PortalShotQueue;
import dev.bratavik.registry.ModItems;
import dev.bratavik.world.PromptNormalizer;
import dev.bratavik.world.UniverseManager;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ModNetworking {
    /**
     * Both accept predicates compare against this same string, so a client and server with
     * different values refuse each other's channel.
     */
    private static final String PROTOCOL_VERSION = "1";
    /**
     * Minimum gap, in the units returned by m_129921_, between two accepted create requests from
     * one player.
     */
    private static final int REQUEST_COOLDOWN_TICKS = 40;
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            RicksPortalGunMod.id("main"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals);

    /**
     * Last create-request value of m_129921_ per player UUID; it is written even when the request
     * is later rejected for another reason.
     */
    private static final Map<UUID, Integer> LAST_REQUEST_TICK = new HashMap<>();
    /**
     * Last rename value per player UUID, overwritten on every rename that passes the holding
     * check.
     */
    private static final Map<UUID, Integer> LAST_RENAME_TICK = new HashMap<>();

    /**
     * Keeps repeated register calls from registering the same message classes again; the method is
     * synchronized so two threads cannot both pass the check.
     */
    private static boolean registered;

    private ModNetworking() {}

    public static synchronized void register() {
        if (registered) {
            return;
        }

        // Ids follow registration order, 0 to 5, with the last message taking the final value
        // without incrementing. Both sides run this same method, so reordering or inserting a
        // message changes every later id for both at once.
        int packetId = 0;
        CHANNEL.registerMessage(
                packetId++,
                CreateWorldC2S.class,
                CreateWorldC2S::encode,
                CreateWorldC2S::decode,
                CreateWorldC2S::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(
                packetId++,
                CancelPortalC2S.class,
                CancelPortalC2S::encode,
                CancelPortalC2S::decode,
                CancelPortalC2S::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(
                packetId++,
                SelectWorldC2S.class,
                SelectWorldC2S::encode,
                SelectWorldC2S::decode,
                SelectWorldC2S::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(
                packetId++,
                RenameWorldC2S.class,
                RenameWorldC2S::encode,
                RenameWorldC2S::decode,
                RenameWorldC2S::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(
                packetId++,
                CatalogS2C.class,
                CatalogS2C::encode,
                CatalogS2C::decode,
                CatalogS2C::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(
                packetId,
                StatusS2C.class,
                StatusS2C::encode,
                StatusS2C::decode,
                StatusS2C::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        registered = true;
    }

    /**
     * Forgets every player's rate-limit timestamps, so the next create or rename from anyone is
     * judged as a first request.
     */
    public static void clearRuntime() {
        LAST_REQUEST_TICK.clear();
        LAST_RENAME_TICK.clear();
    }

    /**
     * Drops the leaving player's timestamps and cancels their pending work in both the creation
     * queue and the shot queue.
     */
    public static void handleDisconnect(UUID playerUuid) {
        LAST_REQUEST_TICK.remove(playerUuid);
        LAST_RENAME_TICK.remove(playerUuid);
        PortalCreationQueue.cancelAll(playerUuid);
        PortalShotQueue.cancelAll(playerUuid);
    }

    public static void sendCreateWorld(int requestId, String prompt) {
        CHANNEL.sendToServer(new CreateWorldC2S(requestId, prompt));
    }

    public static void sendCancel(int requestId) {
        CHANNEL.sendToServer(new CancelPortalC2S(requestId));
    }

    public static void sendSelect(String targetId) {
        CHANNEL.sendToServer(new SelectWorldC2S(targetId));
    }

    public static void sendRename(String universeId, String name) {
        CHANNEL.sendToServer(new RenameWorldC2S(universeId, name));
    }

    private static void handleCreateRequest(ServerPlayer player, int requestId, String prompt) {
        // Cooldown example: last 100, now 130 gives 30 < 40 and is rejected without updating the
        // stored value; at now 140 the gap is 40 and the request goes on.
        int now = player.m_20194_().m_129921_();
        Integer last = LAST_REQUEST_TICK.get(player.m_20148_());
        if (last != null && now - last < REQUEST_COOLDOWN_TICKS) {
            sendStatus(player, requestId, false, "message.bratavik.cooldown");
            return;
        }
        // The timestamp is stored before the gun and prompt checks, so a request refused for not
        // holding the gun or for an empty prompt still starts a new 40-tick wait.
        LAST_REQUEST_TICK.put(player.m_20148_(), now);

        if (!isHoldingPortalGun(player)) {
            sendStatus(player, requestId, false, "message.bratavik.hold_gun");
            return;
        }
        // Blankness is judged on the text produced by PromptNormalizer.modelPrompt, while the
        // original prompt is what gets queued.
        if (PromptNormalizer.modelPrompt(prompt).isBlank()) {
            sendStatus(player, requestId, false, "message.bratavik.empty_prompt");
            return;
        }

        PortalCreationQueue.EnqueueResult result;
        // A RuntimeException from enqueue is logged with the player's name and reported as
        // create_failed instead of escaping the queued task.
        try {
            result = PortalCreationQueue.enqueue(player, requestId, prompt);
        } catch (RuntimeException exception) {
            RicksPortalGunMod.LOGGER.error(
                    "Could not enqueue a portal for {}", player.m_36316_().getName(), exception);
            sendStatus(player, requestId, false, "message.bratavik.create_failed");
            return;
        }
        // Only a refusal sends a status from here, using the key the queue returned; an accepted
        // result sends nothing at this point.
        if (!result.accepted()) {
            sendStatus(player, requestId, false, result.messageKey());
        }
    }

    /**
     * True if either stack checked by m_21205_ or m_21206_ is the portal gun, so holding it in
     * either of those slots is enough.
     */
    private static boolean isHoldingPortalGun(ServerPlayer player) {
        return player.m_21205_().m_150930_(ModItems.PORTAL_GUN.get())
                || player.m_21206_().m_150930_(ModItems.PORTAL_GUN.get());
    }

    private static void handleSelection(ServerPlayer player, String targetId) {
        if (!isHoldingPortalGun(player)) {
            return;
        }
        UniverseManager manager = UniverseManager.get(player.m_20194_().m_129783_());
        // A target is valid if it is a known universe id or the target id of a currently listed
        // dimension; anything else is dropped without a reply.
        if (manager.findById(targetId) == null && !isAvailableDimension(player, targetId)) {
            return;
        }
        // The catalog refresh and chat message follow only when selectTarget reports success; the
        // refresh keeps the client's screen closed.
        if (manager.selectTarget(player.m_20148_(), targetId)) {
            sendCatalog(player, false);
            player.m_5661_(Component.m_237115_("message.bratavik.world_selected"), true);
        }
    }

    private static void handleRename(
            ServerPlayer player, String universeId, String requestedName) {
        if (!isHoldingPortalGun(player)) {
            return;
        }
        int now = player.m_20194_().m_129921_();
        // put both records now and returns the previous value, so even a throttled attempt resets
        // the clock: renames at 100, 103 and 107 succeed only at 100, because 103 - 100 and 107 -
        // 103 are both below 5.
        Integer last = LAST_RENAME_TICK.put(player.m_20148_(), now);
        if (last != null && now - last < 5) {
            return;
        }
        // A null result means the name failed validation and the player is told it is invalid; no
        // catalog is sent then.
        String name = normalizeWorldName(requestedName);
        if (name == null) {
            player.m_5661_(Component.m_237115_("message.bratavik.invalid_world_name"), true);
            return;
        }
        UniverseManager manager = UniverseManager.get(player.m_20194_().m_129783_());
        // renameUniverse is given the player's UUID, so the name is stored for that player;
        // sendCatalog later prefers it over the prompt-based name.
        if (manager.renameUniverse(player.m_20148_(), universeId, name)) {
            sendCatalog(player, false);
            player.m_5661_(Component.m_237115_("message.bratavik.world_renamed"), true);
        }
    }

    public static void openPrompt(ServerPlayer player) {
        sendCatalog(player, true);
    }

    /**
     * Builds the full list from current server state on every call; openScreen only tells the
     * client whether to show the screen or just update it.
     */
    public static void sendCatalog(ServerPlayer player, boolean openScreen) {
        UniverseManager manager = UniverseManager.get(player.m_20194_().m_129783_());
        String selectedTarget = manager.getSelectedTargetId(player.m_20148_());
        List<UniverseManager.Universe> universes = manager.listUniverses();
        List<DimensionEntry> dimensions = availableDimensions(player);
        // A stored selection that no longer matches any universe or listed dimension is sent as an
        // empty string, as is the absence of a selection.
        boolean selectedAvailable = selectedTarget == null
                || manager.findById(selectedTarget) != null
                || dimensions.stream().anyMatch(entry -> entry.targetId.equals(selectedTarget));
        List<WorldEntry> worlds = new ArrayList<>(universes.size());
        for (UniverseManager.Universe universe : universes) {
            // A player's own name for a universe wins; without one the name is derived from the
            // universe's prompt by shortName.
            String personalName = manager.getWorldName(player.m_20148_(), universe.id());
            worlds.add(new WorldEntry(
                    universe.id(),
                    personalName == null ? shortName(universe.prompt()) : personalName));
        }

        CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new CatalogS2C(
                        openScreen,
                        selectedAvailable && selectedTarget != null ? selectedTarget : "",
                        List.copyOf(worlds),
                        dimensions));
    }

    private static boolean isAvailableDimension(ServerPlayer player, String targetId) {
        return availableDimensions(player).stream()
                .anyMatch(entry -> entry.targetId.equals(targetId));
    }

    private static List<DimensionEntry> availableDimensions(ServerPlayer player) {
        List<DimensionEntry> dimensions = new ArrayList<>();
        // Every level the server returns from m_129785_ is listed except GENERATED_WORLD, which is
        // left out of the dimension list.
        for (ServerLevel world : player.m_20194_().m_129785_()) {
            if (RicksPortalGunMod.GENERATED_WORLD.equals(world.m_46472_())) {
                continue;
            }
            dimensions.add(new DimensionEntry(
                    UniverseManager.dimensionTargetId(world.m_46472_()),
                    world.m_46472_().m_135782_()));
        }
        // Sorts by vanillaOrder first and then by the id's string form, so the three Level
        // constants come first and all other dimensions follow in alphabetical order.
        dimensions.sort(Comparator
                .comparingInt((DimensionEntry entry) -> vanillaOrder(entry.dimensionId))
                .thenComparing(entry -> entry.dimensionId.toString()));
        return List.copyOf(dimensions);
    }

    /**
     * Gives f_46428_, f_46429_ and f_46430_ the ranks 0, 1 and 2; every other id shares rank 3.
     */
    private static int vanillaOrder(ResourceLocation id) {
        if (Level.f_46428_.m_135782_().equals(id)) {
            return 0;
        }
        if (Level.f_46429_.m_135782_().equals(id)) {
            return 1;
        }
        if (Level.f_46430_.m_135782_().equals(id)) {
            return 2;
        }
        return 3;
    }

    /**
     * Example: "  A  floating   island, with waterfalls" collapses to "A floating island, with
     * waterfalls", and the comma at index 17 cuts it to "A floating island". A separator before
     * index 8, as in "Mars, red", is ignored and the whole text is kept.
     */
    private static String shortName(String prompt) {
        String compact = prompt == null ? "" : prompt.trim().replaceAll("\\s+", " ");
        int separator = smallestNonNegative(
                compact.indexOf(','),
                compact.indexOf('.'),
                compact.indexOf(';'),
                compact.indexOf(':'));
        if (separator >= 8) {
            compact = compact.substring(0, separator);
        }
        // Text over 38 code points keeps its first 37, loses trailing spaces and gains "...", so
        // at most 40 characters, under the 48 allowed when WorldEntry names are written.
        int codePoints = compact.codePointCount(0, compact.length());
        if (codePoints > 38) {
            int end = compact.offsetByCodePoints(0, 37);
            compact = compact.substring(0, end).stripTrailing() + "...";
        }
        // A null or blank prompt, or one reduced to blank, is shown as "Unnamed world".
        return compact.isBlank() ? "Unnamed world" : compact;
    }

    /**
     * Returns the lowest non-negative argument, or -1 when all are negative: for 17, -1, 30, -1
     * the result is 17. The -1 case fails the separator >= 8 test, so no cut happens.
     */
    private static int smallestNonNegative(int... values) {
        int result = -1;
        for (int value : values) {
            if (value >= 0 && (result < 0 || value < result)) {
                result = value;
            }
        }
        return result;
    }

    /**
     * NFKC folds compatibility forms, so fullwidth "Ｍｙ  World" becomes "My World" after trimming
     * and collapsing spaces. The name is refused if blank, longer than MAX_WORLD_NAME_CODE_POINTS
     * code points, or containing any ISO control character.
     */
    private static String normalizeWorldName(String input) {
        if (input == null) {
            return null;
        }
        String name = Normalizer.normalize(input, Normalizer.Form.NFKC)
                .trim()
                .replaceAll("\\s+", " ");
        if (name.isBlank()
                || name.codePointCount(0, name.length()) > UniverseManager.MAX_WORLD_NAME_CODE_POINTS
                || name.codePoints().anyMatch(Character::isISOControl)) {
            return null;
        }
        return name;
    }

    /**
     * Sends the status to the one given player only; requestId lets the client match it to the
     * request it sent.
     */
    public static void sendStatus(
            ServerPlayer player, int requestId, boolean success, String translationKey) {
        CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new StatusS2C(requestId, success, translationKey));
    }

    private record CreateWorldC2S(int requestId, String prompt) {
        /**
         * decode must read the fields in the same order and kinds as written here: the int from
         * m_130130_ is read back by m_130242_, and the string is read with the same 256 limit.
         */
        private static void encode(CreateWorldC2S packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.requestId);
            buffer.m_130072_(packet.prompt, 256);
        }

        private static CreateWorldC2S decode(FriendlyByteBuf buffer) {
            return new CreateWorldC2S(buffer.m_130242_(), buffer.m_130136_(256));
        }

        /**
         * A null sender ends the packet with no work queued. Either way the packet is marked
         * handled, and the real handling runs later in the enqueued task.
         */
        private static void handle(CreateWorldC2S packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            ServerPlayer player = context.getSender();
            if (player != null) {
                context.enqueueWork(() ->
                        handleCreateRequest(player, packet.requestId, packet.prompt));
            }
            context.setPacketHandled(true);
        }
    }

    private record CancelPortalC2S(int requestId) {
        private static void encode(CancelPortalC2S packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.requestId);
        }

        private static CancelPortalC2S decode(FriendlyByteBuf buffer) {
            return new CancelPortalC2S(buffer.m_130242_());
        }

        /**
         * Cancels by the sender's own UUID and the request id, so a request id alone never reaches
         * another player's queue entry.
         */
        private static void handle(CancelPortalC2S packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            ServerPlayer player = context.getSender();
            if (player != null) {
                context.enqueueWork(() ->
                        PortalCreationQueue.cancel(player.m_20148_(), packet.requestId));
            }
            context.setPacketHandled(true);
        }
    }

    private record SelectWorldC2S(String targetId) {
        private static void encode(SelectWorldC2S packet, FriendlyByteBuf buffer) {
            buffer.m_130072_(packet.targetId, 256);
        }

        private static SelectWorldC2S decode(FriendlyByteBuf buffer) {
            return new SelectWorldC2S(buffer.m_130136_(256));
        }

        private static void handle(SelectWorldC2S packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            ServerPlayer player = context.getSender();
            if (player != null) {
                context.enqueueWork(() -> handleSelection(player, packet.targetId));
            }
            context.setPacketHandled(true);
        }
    }

    /**
     * The wire limits are 80 for the id and 32 for the name; normalizeWorldName applies its own
     * code point limit afterwards.
     */
    private record RenameWorldC2S(String universeId, String name) {
        private static void encode(RenameWorldC2S packet, FriendlyByteBuf buffer) {
            buffer.m_130072_(packet.universeId, 80);
            buffer.m_130072_(packet.name, 32);
        }

        private static RenameWorldC2S decode(FriendlyByteBuf buffer) {
            return new RenameWorldC2S(buffer.m_130136_(80), buffer.m_130136_(32));
        }

        private static void handle(RenameWorldC2S packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            ServerPlayer player = context.getSender();
            if (player != null) {
                context.enqueueWork(() ->
                        handleRename(player, packet.universeId, packet.name));
            }
            context.setPacketHandled(true);
        }
    }

    public record CatalogS2C(
            boolean openScreen,
            String selectedId,
            List<WorldEntry> worlds,
            List<DimensionEntry> dimensions) {
        /**
         * Layout: flag, selected id, world count then id/name pairs, dimension count then target
         * id/resource location pairs. decode depends on this exact order.
         */
        private static void encode(CatalogS2C packet, FriendlyByteBuf buffer) {
            buffer.writeBoolean(packet.openScreen);
            buffer.m_130072_(packet.selectedId, 256);
            buffer.m_130130_(packet.worlds.size());
            for (WorldEntry entry : packet.worlds) {
                buffer.m_130072_(entry.id, 80);
                buffer.m_130072_(entry.name, 48);
            }
            buffer.m_130130_(packet.dimensions.size());
            for (DimensionEntry entry : packet.dimensions) {
                buffer.m_130072_(entry.targetId, 256);
                buffer.m_130085_(entry.dimensionId);
            }
        }

        private static CatalogS2C decode(FriendlyByteBuf buffer) {
            boolean openScreen = buffer.readBoolean();
            String selectedId = buffer.m_130136_(256);
            // Counts are checked with checkedCount before any list is sized from them, so a
            // corrupt count cannot trigger a huge allocation.
            int worldCount = checkedCount(buffer.m_130242_(), "universe");
            List<WorldEntry> worlds = new ArrayList<>(worldCount);
            for (int index = 0; index < worldCount; index++) {
                worlds.add(new WorldEntry(buffer.m_130136_(80), buffer.m_130136_(48)));
            }
            int dimensionCount = checkedCount(buffer.m_130242_(), "dimension");
            List<DimensionEntry> dimensions = new ArrayList<>(dimensionCount);
            for (int index = 0; index < dimensionCount; index++) {
                dimensions.add(new DimensionEntry(buffer.m_130136_(256), buffer.m_130281_()));
            }
            return new CatalogS2C(openScreen, selectedId,
                    List.copyOf(worlds), List.copyOf(dimensions));
        }

        private static void handle(CatalogS2C packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // The nested supplier defers any use of ForgeClientNetworking until the Dist.CLIENT
            // check passes, so a dedicated server never needs that class.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                    Dist.CLIENT,
                    () -> () -> ForgeClientNetworking.handleCatalog(packet)));
            context.setPacketHandled(true);
        }
    }

    public record StatusS2C(int requestId, boolean success, String translationKey) {
        private static void encode(StatusS2C packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.requestId);
            buffer.writeBoolean(packet.success);
            buffer.m_130072_(packet.translationKey, 128);
        }

        private static StatusS2C decode(FriendlyByteBuf buffer) {
            return new StatusS2C(
                    buffer.m_130242_(), buffer.readBoolean(), buffer.m_130136_(128));
        }

        private static void handle(StatusS2C packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                    Dist.CLIENT,
                    () -> () -> ForgeClientNetworking.handleStatus(packet)));
            context.setPacketHandled(true);
        }
    }

    public record WorldEntry(String id, String name) {}

    public record DimensionEntry(String targetId, ResourceLocation dimensionId) {}

    /**
     * Accepts 0 to 2048 inclusive; a count of -1 or 3000 throws IllegalArgumentException naming
     * the list type, for example "Invalid universe catalog size: 3000".
     */
    private static int checkedCount(int count, String type) {
        if (count < 0 || count > 2048) {
            throw new IllegalArgumentException("Invalid " + type + " catalog size: " + count);
        }
        return count;
    }
}
