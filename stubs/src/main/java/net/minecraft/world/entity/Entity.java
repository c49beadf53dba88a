// Stand-in for the game's net.minecraft.world.entity.Entity (not served by any registry).
package net.minecraft.world.entity;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/** Something in a level with a position: its id, UUID, rotation, rider links and removal state. */
public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private final int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    /** The rotations of the previous tick. */
    public float yRotO;
    public float xRotO;
    private boolean shiftKeyDown;
    private boolean noGravity;
    public boolean noPhysics;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private RemovalReason removalReason;
    protected final SynchedEntityData entityData;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(ValueInput input);

    protected abstract void addAdditionalSaveData(ValueOutput output);

    /** Called by a server level when damage reaches this entity; true when it was hurt. */
    public abstract boolean hurtServer(ServerLevel level, DamageSource source, float amount);

    /** Damages the entity on the server side; the client does nothing. */
    public final boolean hurt(DamageSource source, float amount) {
        return level instanceof ServerLevel server && hurtServer(server, source, amount);
    }

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Level level() {
        return level;
    }

    /** Moves the entity to another level object (done by the level that takes it in). */
    public void setLevel(Level level) {
        this.level = level;
    }

    public Component getName() {
        // A literal of the type's registry id, unlike the game's Entity, which gives the custom
        // name when one is set and otherwise the type's translated description.
        return Component.literal(type.toString());
    }

    public Component getDisplayName() {
        return getName();
    }

    // ── position ────────────────────────────────────────────────────────────

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        // Only the three fields change here; the game's setPos also moves the bounding box and
        // block position and tells the level when the entity crosses into another block or chunk
        // section.
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void moveTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    /** The rotation as (pitch, yaw). */
    public Vec2 getRotationVector() {
        return new Vec2(xRot, yRot);
    }

    /** The unit vector the entity looks along, between last tick's and this tick's rotation. */
    public Vec3 getViewVector(float partialTick) {
        float pitch = xRotO + (xRot - xRotO) * partialTick;
        float yaw = yRotO + (yRot - yRotO) * partialTick;
        double p = Math.toRadians(pitch);
        double y = Math.toRadians(-yaw);
        double horizontal = Math.cos(p);
        return new Vec3(Math.sin(y) * horizontal, -Math.sin(p), Math.cos(y) * horizontal);
    }

    /** The horizontal direction the entity faces. */
    public Direction getDirection() {
        return Direction.fromYRot(yRot);
    }

    public float getEyeHeight() {
        return type.getHeight() * 0.85F;
    }

    public double getEyeY() {
        return y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    public AABB getBoundingBox() {
        double half = type.getWidth() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + type.getHeight(), z + half);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    /** Whether the entity keeps blocks from being placed where it stands. */
    public boolean blocksBuilding() {
        return false;
    }

    /**
     * Does nothing here, unlike the game's Entity, whose tick runs the base tick.
     */
    public void tick() {
    }

    // ── riding ──────────────────────────────────────────────────────────────

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    public boolean hasPassenger(Entity entity) {
        return passengers.contains(entity);
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public boolean startRiding(Entity vehicle) {
        return startRiding(vehicle, false, true);
    }

    public boolean startRiding(Entity vehicle, boolean force) {
        return startRiding(vehicle, force, true);
    }

    /** Gets on the vehicle, leaving any other first; refused when the vehicle takes no such passenger. */
    public boolean startRiding(Entity vehicle, boolean force, boolean sendEventAndTriggers) {
        if (vehicle == this.vehicle) return false;
        for (Entity above = vehicle; above != null; above = above.vehicle) {
            if (above == this) return false;
        }
        // Unless forced, the game also refuses when this entity cannot ride, such as while its
        // shift key is down; only the vehicle's check is made here.
        if (!force && !vehicle.canAddPassenger(this)) return false;
        if (isPassenger()) stopRiding();
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        return true;
    }

    /** Gets off the vehicle; a living passenger is put where the vehicle lets it off. */
    public void stopRiding() {
        Entity old = vehicle;
        if (old == null) return;
        vehicle = null;
        old.removePassenger(this);
        if (this instanceof LivingEntity living) {
            setPos(old.getDismountLocationForPassenger(living));
        }
    }

    public void ejectPassengers() {
        for (Entity passenger : getPassengers()) passenger.stopRiding();
    }

    protected boolean canAddPassenger(Entity passenger) {
        return passengers.isEmpty();
    }

    protected void addPassenger(Entity passenger) {
        // Adds without checking the passenger's vehicle, unlike the game, which throws when the
        // passenger does not already name this entity as its vehicle.
        passengers.add(passenger);
        positionRider(passenger);
    }

    /** Puts a passenger on top of this entity. */
    public void positionRider(Entity passenger) {
        if (hasPassenger(passenger)) passenger.setPos(x, getBoundingBox().maxY, z);
    }

    protected void removePassenger(Entity passenger) {
        passengers.remove(passenger);
    }

    /** Where a passenger gets off: on top of this entity. */
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return new Vec3(x, getBoundingBox().maxY, z);
    }

    // ── removal ─────────────────────────────────────────────────────────────

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    /** Takes the entity out of its level for the reason. */
    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    protected void setRemoved(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        if (reason.shouldDestroy()) {
            ejectPassengers();
            stopRiding();
        }
        if (level != null) level.removeEntity(this);
    }

    // ── saving ──────────────────────────────────────────────────────────────

    public boolean shouldBeSaved() {
        return removalReason == null || removalReason.shouldSave();
    }

    /** Saves the entity unless it is riding something; false when nothing was saved. */
    public boolean saveAsPassenger(ValueOutput output) {
        // Refuses any passenger and writes no type id, unlike the game, where this method writes
        // the id and is how a vehicle saves its riders, and save is the one that skips passengers.
        if (!shouldBeSaved() || isPassenger()) return false;
        saveWithoutId(output);
        return true;
    }

    public void saveWithoutId(ValueOutput output) {
        // Writes only position, rotation, UUID and NoGravity; the game's Entity also saves motion,
        // fall distance, fire, air, flags and the passengers.
        output.store("Pos", Codec.list(Codec.DOUBLE),
                List.of(x, y, z));
        output.store("Rotation", Codec.list(Codec.FLOAT),
                List.of(yRot, xRot));
        output.store("UUID", UUIDUtil.CODEC, uuid);
        if (noGravity) output.putBoolean("NoGravity", true);
        addAdditionalSaveData(output);
    }

    public void load(ValueInput input) {
        input.read("Pos", Codec.list(Codec.DOUBLE))
                .filter(pos -> pos.size() == 3)
                .ifPresent(pos -> setPos(pos.get(0), pos.get(1), pos.get(2)));
        input.read("Rotation", Codec.list(Codec.FLOAT))
                .filter(rot -> rot.size() == 2)
                .ifPresent(rot -> {
                    yRot = rot.get(0);
                    xRot = rot.get(1);
                });
        input.read("UUID", UUIDUtil.CODEC).ifPresent(id -> uuid = id);
        noGravity = input.getBooleanOr("NoGravity", false);
        readAdditionalSaveData(input);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + " at " + x + ", " + y + ", " + z + "]";
    }

    /** Why an entity left its level. */
    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }
}
