/*
 * Implements a motionless, non-interactive entity that spells its synced word in floating dust
 * particles and then removes itself once its lifetime ends. On the server, the tick method
 * discards the entity when its age reaches the lifetime, and on every sixth tick it calls the
 * particle emitter. The emitter looks up each character in a built-in three-by-five pixel font. It
 * lays the lit pixels out as a centered, backward-leaning line of text turned to the entity's yaw,
 * and sends each pixel as a particle to nearby players. The word and the lifetime are held in
 * synced entity data and are saved to and loaded from NBT.
 */
package com.belvotor.belvotor.entity;

import java.util.Locale;
import java.util.Map;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

public final class OminousWordEntity extends Entity {
    /**
     * Synced to clients so both sides read the same word; an empty or blank word means no
     * particles are sent.
     */
    private static final EntityDataAccessor<String> DATA_WORD = SynchedEntityData.defineId(OminousWordEntity.class, EntityDataSerializers.STRING);
    /**
     * Lifetime in ticks, synced alongside the word; it defaults to 200 and is read through
     * getLifetimeTicks, which never returns less than 20.
     */
    private static final EntityDataAccessor<Integer> DATA_LIFETIME = SynchedEntityData.defineId(OminousWordEntity.class, EntityDataSerializers.INT);
    /**
     * Each glyph is five row strings, listed from top to bottom and three columns wide, where '1'
     * marks a lit pixel; characters missing from the map, such as space or digits, draw nothing
     * but still take up a character slot.
     */
    private static final Map<Character, String[]> FONT = Map.ofEntries(
            Map.entry('A', new String[]{"010", "101", "111", "101", "101"}),
            Map.entry('B', new String[]{"110", "101", "110", "101", "110"}),
            Map.entry('C', new String[]{"011", "100", "100", "100", "011"}),
            Map.entry('D', new String[]{"110", "101", "101", "101", "110"}),
            Map.entry('E', new String[]{"111", "100", "110", "100", "111"}),
            Map.entry('F', new String[]{"111", "100", "110", "100", "100"}),
            Map.entry('G', new String[]{"011", "100", "101", "101", "011"}),
            Map.entry('H', new String[]{"101", "101", "111", "101", "101"}),
            Map.entry('I', new String[]{"111", "010", "010", "010", "111"}),
            Map.entry('J', new String[]{"001", "001", "001", "101", "010"}),
            Map.entry('K', new String[]{"101", "101", "110", "101", "101"}),
            Map.entry('L', new String[]{"100", "100", "100", "100", "111"}),
            Map.entry('M', new String[]{"101", "111", "111", "101", "101"}),
            Map.entry('N', new String[]{"101", "111", "111", "111", "101"}),
            Map.entry('O', new String[]{"010", "101", "101", "101", "010"}),
            Map.entry('P', new String[]{"110", "101", "110", "100", "100"}),
            Map.entry('Q', new String[]{"010", "101", "101", "111", "011"}),
            Map.entry('R', new String[]{"110", "101", "110", "101", "101"}),
            Map.entry('S', new String[]{"011", "100", "010", "001", "110"}),
            Map.entry('T', new String[]{"111", "010", "010", "010", "010"}),
            Map.entry('U', new String[]{"101", "101", "101", "101", "111"}),
            Map.entry('V', new String[]{"101", "101", "101", "101", "010"}),
            Map.entry('W', new String[]{"101", "101", "111", "111", "101"}),
            Map.entry('X', new String[]{"101", "101", "010", "101", "101"}),
            Map.entry('Y', new String[]{"101", "101", "010", "010", "010"}),
            Map.entry('Z', new String[]{"111", "001", "010", "100", "111"}),
            Map.entry('.', new String[]{"000", "000", "000", "000", "010"}),
            Map.entry('!', new String[]{"010", "010", "010", "000", "010"}),
            Map.entry('?', new String[]{"110", "001", "010", "000", "010"}),
            Map.entry('\'', new String[]{"010", "010", "000", "000", "000"})
    );

    /**
     * Turning off physics, culling and gravity keeps the entity fixed where it was placed, and
     * stops frustum culling from hiding it.
     */
    public OminousWordEntity(EntityType<? extends OminousWordEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.noCulling = true;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_WORD, "");
        builder.define(DATA_LIFETIME, 200);
    }

    public String getWord() {
        return this.entityData.get(DATA_WORD);
    }

    public void setWord(String word) {
        this.entityData.set(DATA_WORD, word == null ? "" : word);
    }

    /**
     * The floor of 20 also applies when reading, so the entity always lives at least 20 ticks
     * whatever value the synced field holds.
     */
    public int getLifetimeTicks() {
        return Math.max(20, this.entityData.get(DATA_LIFETIME));
    }

    public void setLifetimeTicks(int lifetimeTicks) {
        this.entityData.set(DATA_LIFETIME, Math.max(20, lifetimeTicks));
    }

    @Override
    public void tick() {
        super.tick();
        // Motion is zeroed every tick so that nothing can push the entity away from the spot where
        // the word is drawn.
        this.setDeltaMovement(0.0D, 0.0D, 0.0D);

        // Aging, removal and particle emission happen only on the server; clients get the
        // particles through sendParticles.
        if (this.level().isClientSide || !(this.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        // With the default lifetime of 200, the entity is discarded on the tick its age reaches
        // 200.
        if (this.tickCount >= getLifetimeTicks()) {
            this.discard();
            return;
        }

        // Emits on one tick in six; adding the entity id shifts the phase so that several words do
        // not all emit on the same tick.
        if (Math.floorMod(this.tickCount + this.getId(), 6) != 0) {
            return;
        }

        emitParticleWord(serverLevel);
    }

    private void emitParticleWord(ServerLevel level) {
        String word = getWord();
        if (word == null || word.isBlank()) {
            return;
        }

        word = word.toUpperCase(Locale.ROOT);
        // fade drops from 1 to 0 over the last 40 ticks and birth rises from 0 to 1 over the first
        // 12, and the smaller of the two is used. Example with lifetime 200: at age 6 visibility
        // is 0.5; at age 180, 20 ticks remain, so visibility is again 0.5; at age 0 it is 0, so
        // nothing is sent.
        int remaining = getLifetimeTicks() - this.tickCount;
        float fade = Mth.clamp(remaining / 40.0F, 0.0F, 1.0F);
        float birth = Mth.clamp(this.tickCount / 12.0F, 0.0F, 1.0F);
        float visibility = Math.min(fade, birth);
        if (visibility <= 0.03F) {
            return;
        }

        // forward and right are horizontal unit vectors derived from the yaw; the letters run
        // along right, and back is used to tilt the text.
        double yaw = Math.toRadians(this.getYRot());
        double forwardX = -Math.sin(yaw);
        double forwardZ = Math.cos(yaw);
        double rightX = Math.cos(yaw);
        double rightZ = Math.sin(yaw);
        double backX = -forwardX;
        double backZ = -forwardZ;

        double pixelX = 0.07D;
        double pixelY = 0.092D;
        // Each character advances four pixels, which is three glyph columns plus a one-pixel gap.
        // The trailing gap is left out of the width so the text stays centered. Example: "HI" is 2
        // * 0.28 - 0.07 = 0.49 wide, so its first pixel sits at -0.245.
        double charAdvance = pixelX * 4.0D;
        // Each unit of height shifts a pixel backward by tan 12 degrees, so the top row, 0.368 up,
        // moves back by about 0.078.
        double leanPerY = Math.tan(Math.toRadians(12.0D));
        double totalWidth = Math.max(pixelX, word.length() * charAdvance - pixelX);
        double leftOrigin = -totalWidth * 0.5D;

        // heat cools from 1 to 0 over the first 24 ticks, shifting green from 0.58 to 0.40 and
        // blue from 0.13 to 0.06 while red stays at 1.
        float heat = 1.0F - Mth.clamp(this.tickCount / 24.0F, 0.0F, 1.0F);
        Vector3f color = new Vector3f(1.0F, 0.40F + heat * 0.18F, 0.06F + heat * 0.07F);
        DustParticleOptions dust = new DustParticleOptions(color, 0.72F);

        for (int ci = 0; ci < word.length(); ci++) {
            char ch = word.charAt(ci);
            String[] glyph = FONT.get(ch);
            if (glyph == null) {
                continue;
            }

            for (int row = 0; row < glyph.length; row++) {
                String bits = glyph[row];
                for (int col = 0; col < bits.length(); col++) {
                    if (bits.charAt(col) != '1') {
                        continue;
                    }

                    // The hash depends only on the pixel and the entity, so during the fade the
                    // same pixels drop out at every emission and the visible set only shrinks; at
                    // fade 0.5, pixels whose hash mod 100 is above 50 are skipped.
                    int hash = ci * 97 + row * 31 + col * 17 + this.getId() * 13;
                    if (fade < 0.999F && Math.floorMod(hash, 100) > Math.round(fade * 100.0F)) {
                        continue;
                    }

                    double localX = leftOrigin + ci * charAdvance + col * pixelX;
                    // Row 0 is the top glyph row, so it sits four pixel heights above the base.
                    double localY = (4 - row) * pixelY;
                    double lean = localY * leanPerY;
                    double px = this.getX() + rightX * localX + backX * lean;
                    double py = this.getY() + 0.05D + localY;
                    double pz = this.getZ() + rightZ * localX + backZ * lean;

                    // Particles are sent to each player separately, and only to players within 48
                    // blocks of the pixel, with the long-distance flag set; zero spread and zero
                    // speed leave the dust exactly where it is placed.
                    for (ServerPlayer viewer : level.players()) {
                        if (viewer.distanceToSqr(px, py, pz) > 48.0D * 48.0D) {
                            continue;
                        }
                        level.sendParticles(viewer, dust, true, px, py, pz, 1, 0.0D, 0.0D, 0.0D, 0.0D);
                        // Sparks appear only while heat is above 0.45, which holds for ages 0 to
                        // 13, and then only for pixels whose hash plus age is a multiple of 13.
                        if (heat > 0.45F && Math.floorMod(hash + this.tickCount, 13) == 0) {
                            level.sendParticles(viewer, ParticleTypes.ELECTRIC_SPARK, true, px, py, pz, 1, 0.012D, 0.012D, 0.012D, 0.008D);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is a squared distance, so this allows rendering up to 96 blocks away.
        return distance < 96.0D * 96.0D;
    }

    @Override
    public boolean displayFireAnimation() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Missing keys leave the defaults in place; both setters apply their own null or minimum
        // checks.
        if (tag.contains("Word")) {
            this.setWord(tag.getString("Word"));
        }
        if (tag.contains("Lifetime")) {
            this.setLifetimeTicks(tag.getInt("Lifetime"));
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putString("Word", getWord());
        tag.putInt("Lifetime", getLifetimeTicks());
    }
}
