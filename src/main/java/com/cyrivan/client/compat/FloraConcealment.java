/*
 * Decides on the client whether a player should be hidden, by asking RootedPlantClientState
 * whether that player's UUID is rooted. An entity counts only if it is a Player. Any other object
 * counts if its class has a public no-argument getPlayerId() returning UUID; that method is found
 * by reflection and cached per class. A missing accessor, a null element or any failure while
 * calling it all read as not hidden.
 */
package com.cyrivan.client.compat;

import com.cyrivan.client.ui.plant.RootedPlantClientState;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class FloraConcealment {
    // Per-class cache of a public UUID-returning getPlayerId() accessor, if the class has one.
    private static final ClassValue<Optional<Method>> TRACKED_PLAYER_ID = new ClassValue<>() {
        @Override
        protected Optional<Method> computeValue(Class<?> type) {
            try {
                // getMethod only finds public methods, inherited ones included, and takes no
                // parameter types here, so only a zero-argument getPlayerId qualifies.
                Method method = type.getMethod("getPlayerId");
                // A getPlayerId with any other return type is cached as absent, so the later cast
                // to UUID can rely on the type.
                return method.getReturnType() == UUID.class ? Optional.of(method) : Optional.empty();
            } catch (NoSuchMethodException | SecurityException exception) {
                return Optional.empty();
            }
        }
    };

    private FloraConcealment() {
    }

    public static boolean hidden(UUID playerId) {
        return RootedPlantClientState.isRooted(playerId);
    }

    public static boolean hidden(Entity entity) {
        return entity instanceof Player && hidden(entity.getUUID());
    }

    public static boolean hiddenTrackedPlayer(Object element) {
        if (element == null) {
            return false;
        }

        // ClassValue computes the lookup once per class and then reuses it, so reflection cost is
        // paid only on the first call for each type.
        Optional<Method> method = TRACKED_PLAYER_ID.get(element.getClass());
        if (method.isEmpty()) {
            return false;
        }

        try {
            return hidden((UUID) method.get().invoke(element));
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return false;
        }
    }
}
