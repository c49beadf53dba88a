/*
 * Carries one network message made of an entity id, a block position, an NBT compound, a string
 * and a flag, and defines how it is turned into bytes and read back from a byte buffer.
 */
package com.obvora.neoforge.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CarrierTablePayload(
        int entity,
        BlockPos local,
        CompoundTag update,
        String view,
        boolean open
) implements CustomPacketPayload {
    /**
     * The namespaced id names this payload type on the wire, so sender and receiver must use the
     * same id.
     */
    public static final Type<CarrierTablePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("obvora", "carrier_table_v10"));
    /**
     * Fields are written and read in exactly this order, with the int sent as a variable-length
     * int, so changing the order or a codec changes the byte layout for both sides.
     */
    public static final StreamCodec<ByteBuf, CarrierTablePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, CarrierTablePayload::entity,
                    BlockPos.STREAM_CODEC, CarrierTablePayload::local,
                    ByteBufCodecs.COMPOUND_TAG, CarrierTablePayload::update,
                    ByteBufCodecs.STRING_UTF8, CarrierTablePayload::view,
                    ByteBufCodecs.BOOL, CarrierTablePayload::open,
                    CarrierTablePayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
