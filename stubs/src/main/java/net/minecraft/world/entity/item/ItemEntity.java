// Stand-in for the game's net.minecraft.world.entity.item.ItemEntity (not served by any registry).
package net.minecraft.world.entity.item;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.item.ItemExpireEvent;

/**
 * A dropped stack. It ages each tick; at its lifespan the expire event may extend it, else it is
 * discarded. Falling below the world discards it, enough damage destroys it.
 */
public final class ItemEntity extends Entity {
    private static final int INFINITE_PICKUP_DELAY = 32767;

    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;
    private int health = 5;
    /** Ticks the item lives before it expires (the loader's field). */
    public int lifespan = 6000;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setYRot(level.getRandom().nextFloat() * 360.0F);
        setItem(stack);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack stack) {
        this.item = stack;
    }

    public int getAge() {
        return age;
    }

    public void setPickUpDelay(int ticks) {
        this.pickupDelay = ticks;
    }

    public void setDefaultPickUpDelay() {
        this.pickupDelay = 10;
    }

    @Override
    public void tick() {
        if (item.isEmpty()) {
            discard();
            return;
        }
        // Unlike the game, the tick here adds no gravity, motion or merging with nearby items.
        super.tick();
        if (pickupDelay > 0 && pickupDelay != INFINITE_PICKUP_DELAY) pickupDelay--;
        if (getY() < level().getMinY() - 64) {
            discard();
            return;
        }
        if (level().isClientSide()) return;
        // Age grows only on the server in this stub, and there is no check for the age the game
        // treats as never despawning.
        age++;
        if (age >= lifespan) {
            ItemExpireEvent event = new ItemExpireEvent(this);
            NeoForge.EVENT_BUS.post(event);
            if (event.getExtraLife() > 0) {
                lifespan += event.getExtraLife();
            } else {
                discard();
            }
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isRemoved()) return false;
        // There are no invulnerability, fire or explosion checks here, unlike the game.
        health = (int) (health - amount);
        if (health <= 0) {
            item.getItem().onDestroyed(this);
            discard();
        }
        return true;
    }

    /** A player touching the item takes what fits in their inventory once the pickup delay is over. */
    public void playerTouch(Player player) {
        if (level().isClientSide() || pickupDelay > 0 || item.isEmpty()) return;
        // Unlike the game, no pickup event, owner check, statistic or take animation happens here.
        player.getInventory().add(item);
        if (item.isEmpty()) discard();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putInt("Health", health);
        output.putInt("Age", age);
        output.putInt("PickupDelay", pickupDelay);
        output.putInt("Lifespan", lifespan);
        if (!item.isEmpty()) output.store("Item", ItemStack.CODEC, item);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        health = input.getIntOr("Health", 5);
        age = input.getIntOr("Age", 0);
        pickupDelay = input.getIntOr("PickupDelay", 0);
        lifespan = input.getIntOr("Lifespan", 6000);
        setItem(input.read("Item", ItemStack.CODEC).orElse(ItemStack.EMPTY));
        if (item.isEmpty()) discard();
    }
}
