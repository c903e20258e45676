/*
 * A throwable projectile that carries a universe id and turns a block hit into a queued portal
 * shot. On a block hit, PortalManager.captureProjectileHit records the hit and
 * PortalShotQueue.enqueue queues it. This happens only when the world is a ServerLevel, the owner
 * is a ServerPlayer and the id is not blank. Every block hit then ends with m_146870_, whether or
 * not a shot was queued. The id is written to and read from saved data under the "Universe" key.
 */
package dev.bratavik.entity;

import dev.bratavik.portal.PortalManager;
import dev.bratavik.portal.PortalShotQueue;
import dev.bratavik.registry.ModEntities;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

public final class PortalProjectileEntity extends ThrowableItemProjectile {
	/**
	 * Compared against f_19797_ in m_8119_: once f_19797_ passes 100, m_8119_ calls m_146870_.
	 */
	private static final int MAX_AGE = 100;

	/**
	 * Kept non-null, since the constructor maps null to empty. A blank value skips queuing on a
	 * block hit.
	 */
	private String universeId = "";

	public PortalProjectileEntity(EntityType<? extends PortalProjectileEntity> type, Level world) {
		super(type, world);
	}

	public PortalProjectileEntity(Level world, LivingEntity owner, String universeId) {
		super(ModEntities.PORTAL_PROJECTILE.get(), owner, world);
		this.universeId = universeId == null ? "" : universeId;
		this.m_37446_(Items.f_42518_.m_7968_());
	}

	@Override
	protected Item m_7881_() {
		return Items.f_42518_;
	}

	@Override
	protected float m_7139_() {
		return 0.0F;
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		if (this.m_9236_().f_46443_) {
			this.m_9236_().m_7106_(ParticleTypes.f_123748_, this.m_20185_(), this.m_20186_(), this.m_20189_(), 0.0D, 0.0D, 0.0D);
		}
		// The second condition fires when m_20186_ falls more than 16 below m_141937_. For
		// example, if m_141937_ returns -64, the cutoff is -80.
		if (this.f_19797_ > MAX_AGE || this.m_20186_() < this.m_9236_().m_141937_() - 16) {
			this.m_146870_();
		}
	}

	@Override
	protected void m_8060_(BlockHitResult hit) {
		super.m_8060_(hit);
		if (this.m_9236_() instanceof ServerLevel serverWorld
				&& this.m_19749_() instanceof ServerPlayer player
				&& !this.universeId.isBlank()) {
			// The hit is captured before enqueueing, so the queued entry holds this exact source
			// and target pair.
			PortalManager.SourceTarget sourceTarget = PortalManager.captureProjectileHit(player, serverWorld, hit);
			PortalShotQueue.enqueue(player, this.universeId, sourceTarget);
			serverWorld.m_8767_(ParticleTypes.f_175830_, hit.m_82450_().f_82479_, hit.m_82450_().f_82480_, hit.m_82450_().f_82481_, 14, 0.2D, 0.2D, 0.2D, 0.06D);
		}
		this.m_146870_();
	}

	@Override
	protected void m_5790_(EntityHitResult hit) {
		super.m_5790_(hit);
		// An entity hit calls m_146870_ only when f_46443_ is false, whereas a block hit calls it
		// unconditionally.
		if (!this.m_9236_().f_46443_) {
			this.m_146870_();
		}
	}

	@Override
	public void m_7380_(CompoundTag nbt) {
		super.m_7380_(nbt);
		nbt.m_128359_("Universe", this.universeId);
	}

	@Override
	public void m_7378_(CompoundTag nbt) {
		super.m_7378_(nbt);
		this.universeId = nbt.m_128461_("Universe");
	}
}
