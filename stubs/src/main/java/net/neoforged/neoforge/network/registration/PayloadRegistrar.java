// Stand-in of the host (NeoForge): a plain replacement, written from the mod's calls.
package net.neoforged.neoforge.network.registration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Registers payload types. Every registration (type, codec, handler, direction) is kept in one
 * table that the launcher reads to encode, decode and handle payloads.
 */
public class PayloadRegistrar {
    /** The directions a payload may travel. */
    public enum Direction {
        TO_CLIENT,
        TO_SERVER,
        BIDIRECTIONAL;

        public boolean toClient() {
            return this != TO_SERVER;
        }

    }

    /** One registered payload type. */
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
            Direction direction, String version, boolean optional) {
        /** Runs the handler with an unchecked payload (the launcher decodes it with this codec). */
        @SuppressWarnings("unchecked")
        public void handle(CustomPacketPayload payload, net.neoforged.neoforge.network.handling.IPayloadContext context) {
            handler.handle((T) payload, context);
        }
    }

    private static final Map<ResourceLocation, Registration<?>> PAYLOADS = new LinkedHashMap<>();

    private final String version;
    private final boolean optional;

    public PayloadRegistrar(String version) {
        this(version, false);
    }

    private PayloadRegistrar(String version, boolean optional) {
        this.version = version;
        this.optional = optional;
    }

    /** Every registered payload type by its id, in registration order. */
    public static Map<ResourceLocation, Registration<?>> registrations() {
        return Collections.unmodifiableMap(PAYLOADS);
    }

    public static Registration<?> registration(ResourceLocation id) {
        return PAYLOADS.get(id);
    }

    /** Forgets every registration (the launcher calls this before a fresh start). */
    public static void clearRegistrations() {
        PAYLOADS.clear();
    }

    private <T extends CustomPacketPayload> PayloadRegistrar add(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, Direction direction) {
        ResourceLocation id = type.id();
        if (PAYLOADS.containsKey(id)) {
            throw new IllegalArgumentException("Payload type " + id + " is already registered");
        }
        PAYLOADS.put(id, new Registration<>(type, codec, handler, direction, version, optional));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        return add(type, reader, handler, Direction.TO_CLIENT);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        return add(type, reader, handler, Direction.TO_SERVER);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        return add(type, reader, handler, Direction.BIDIRECTIONAL);
    }

    public PayloadRegistrar optional() {
        return new PayloadRegistrar(version, true);
    }

    public String version() {
        return version;
    }
}
