/*
 * Describes a death calling's state for the network: a token, a dimension, a phase from 0 to 4, a
 * fire position, a wisp value, an age up to 3600, up to 6 chains, and up to 12 watching souls,
 * each with a type and a position. The codec writes the fields in a fixed order, with each
 * position as three doubles. Decoding checks the watcher count before allocating. The compact
 * constructor then checks every range and stores an unmodifiable copy of the watcher list.
 */
package com.cyrivan.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record DeathCallingStatePacket(UUID token, ResourceLocation dimension, int phase, Vec3 fire, int wisp, int age, int chains, List<Watcher> watchers) implements CustomPacketPayload {
    public static final Type<DeathCallingStatePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("cyrivan", "death_calling"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DeathCallingStatePacket> STREAM_CODEC = StreamCodec.of((b,p)->{b.writeUUID(p.token);b.writeResourceLocation(p.dimension);b.writeVarInt(p.phase);point(b,p.fire);b.writeInt(p.wisp);b.writeVarInt(p.age);b.writeVarInt(p.chains);b.writeVarInt(p.watchers.size());for(Watcher w:p.watchers){b.writeResourceLocation(w.type);point(b,w.position);}},b->{
        // A count outside 0 to 12 throws before the list is sized, which matches the constructor's
        // limit.
        UUID token=b.readUUID(); ResourceLocation dim=b.readResourceLocation(); int phase=b.readVarInt(); Vec3 fire=point(b); int wisp=b.readInt(); int age=b.readVarInt(); int chains=b.readVarInt(); int count=b.readVarInt(); if(count<0||count>12)throw new IllegalArgumentException("Too many watching souls"); ArrayList<Watcher> ghosts=new ArrayList<>(count); for(int i=0;i<count;i++)ghosts.add(new Watcher(b.readResourceLocation(),point(b))); return new DeathCallingStatePacket(token,dim,phase,fire,wisp,age,chains,ghosts);
    });
    /**
     * The lowest accepted wisp value is -1. List.copyOf also throws on null entries and makes
     * later changes to the caller's list invisible here.
     */
    public DeathCallingStatePacket { if(token==null||dimension==null||phase<0||phase>4||!valid(fire)||wisp<-1||age<0||age>3600||chains<0||chains>6||watchers==null||watchers.size()>12)throw new IllegalArgumentException("Invalid Death calling"); watchers=List.copyOf(watchers);}    
    public record Watcher(ResourceLocation type, Vec3 position){public Watcher{if(type==null||!valid(position))throw new IllegalArgumentException("Invalid watching soul");}}
    /**
     * Rejects null, NaN or infinite coordinates, and any beyond 3.0E7 on x or z or 2.0E7 on y.
     * Example: (1, 64, 3.5E7) fails on z.
     */
    private static boolean valid(Vec3 p){return p!=null&&Double.isFinite(p.x)&&Double.isFinite(p.y)&&Double.isFinite(p.z)&&Math.abs(p.x)<=3.0E7&&Math.abs(p.z)<=3.0E7&&Math.abs(p.y)<=2.0E7;}
    private static void point(RegistryFriendlyByteBuf b,Vec3 p){b.writeDouble(p.x);b.writeDouble(p.y);b.writeDouble(p.z);} private static Vec3 point(RegistryFriendlyByteBuf b){return new Vec3(b.readDouble(),b.readDouble(),b.readDouble());}
    @Override public Type<DeathCallingStatePacket> type(){return TYPE;}
}
