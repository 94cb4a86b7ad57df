// Stand-in for the host's net.minecraft.world.entity.player.Player: holds only what the mod uses.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A player: account, inventory and experience. */
public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private GameProfile gameProfile;
    public int experienceLevel;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
    }

    protected Player(Level level) {
        super(EntityType.PLAYER, level);
        this.gameProfile = new GameProfile(getUUID(), "Player" + getId());
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelected() : super.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) {
            inventory.setItem(inventory.selected, stack);
        } else {
            super.setItemSlot(slot, stack);
        }
    }

    public boolean isCreative() {
        return false;
    }

    private net.minecraft.world.entity.HumanoidArm mainArm = net.minecraft.world.entity.HumanoidArm.RIGHT;

    public net.minecraft.world.entity.HumanoidArm getMainArm() {
        return mainArm;
    }

    /**
     * Throws the stack from the player's eyes into the level, as an item entity that cannot be picked
     * up for 2 seconds; null for an empty stack. includeThrowerName is kept by the host only.
     */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) {
            return null;
        }
        ItemEntity item = new ItemEntity(level(), getX(), getEyePosition().y - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        item.setDeltaMovement(getLookAngle().scale(0.3));
        level().addFreshEntity(item);
        return item;
    }

    /** Shows a message to this player (on a server player, sent down its connection). */
    public void displayClientMessage(Component message, boolean overlay) {
    }

    /** Plays a sound that only this player hears (on a server player, sent down its connection). */
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** A dead player stays in the level until it respawns. */
    @Override
    public void die(DamageSource source) {
        // The host posts LivingDeathEvent here too; a cancelled death does not happen.
        if (!dead && !net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.living.LivingDeathEvent(this, source)).isCanceled()) {
            dead = true;
        }
    }

    /**
     * The host's attack on an entity (the attack key on a target): AttackEntityEvent first, which may
     * cancel it; otherwise the target takes the player's attack damage.
     */
    public void attack(net.minecraft.world.entity.Entity target) {
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.AttackEntityEvent(this, target)).isCanceled()) {
            return;
        }
        target.hurt(damageSources().playerAttack(this),
                (float) getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE));
    }
}
