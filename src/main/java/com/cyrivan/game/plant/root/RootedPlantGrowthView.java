package com.cyrivan.game.plant.root;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.ticks.BlackholeTickAccess;

/** Read-only view used while known plant-heart growth logic explores its own body. */
final class RootedPlantGrowthView {
    private RootedPlantGrowthView() {
    }

    static LevelReader create(LevelReader world, BlockPos origin, List<RootedPlantBodyCodec.Part> parts) {
        return (LevelReader) createView(world, origin, parts, LevelReader.class);
    }

    static LevelAccessor createAccessor(LevelAccessor world, BlockPos origin, List<RootedPlantBodyCodec.Part> parts) {
        return (LevelAccessor) createView(world, origin, parts, LevelAccessor.class);
    }

    private static Object createView(
            LevelReader world,
            BlockPos origin,
            List<RootedPlantBodyCodec.Part> parts,
            Class<?> viewType
    ) {
        // Parts with a null state are skipped, so their positions fall through to the wrapped
        // world, and a later part at the same offset replaces an earlier one; for example, origin
        // (10,64,5) with part (0,1,0) fills (10,65,5).
        Map<BlockPos, BlockState> body = new HashMap<>();
        for (RootedPlantBodyCodec.Part part : parts) {
            if (part.state() != null) {
                body.put(origin.offset(part.x(), part.y(), part.z()), part.state());
            }
        }
        return Proxy.newProxyInstance(
                viewType.getClassLoader(),
                new Class<?>[]{viewType},
                (proxy, method, args) -> {
                    // Matching is by name only, so every overload with one of these names gets the
                    // same answer whatever its parameters.
                    switch (method.getName()) {
                        case "setBlock", "removeBlock", "destroyBlock" -> {
                            return false;
                        }
                        case "scheduleTick", "neighborShapeChanged", "blockUpdated", "playSound", "addParticle",
                          "levelEvent", "gameEvent" -> {
                            return null;
                        }
                        // Tick lists that accept nothing, so any tick scheduled through them has
                        // no effect.
                        case "getBlockTicks", "getFluidTicks" -> {
                            return BlackholeTickAccess.emptyLevelList();
                        }
                        // Boxed as a long because the interface method returns a primitive long,
                        // and a null return would fail to unbox.
                        case "nextSubTickCount" -> {
                            return 0L;
                        }
                        default -> {
                        }
                    }
                    // The overlay covers only single-argument calls whose argument is a listed
                    // position; the map lookup compares BlockPos by coordinates, so a mutable
                    // position with equal coordinates also matches.
                    if (args != null && args.length == 1 && args[0] instanceof BlockPos pos && body.containsKey(pos)) {
                        BlockState state = body.get(pos);
                        switch (method.getName()) {
                            case "getBlockState" -> {
                                return state;
                            }
                            case "getFluidState" -> {
                                return state.getFluidState();
                            }
                            // No block entity is exposed at an overlaid spot, even if the real
                            // world has one there.
                            case "getBlockEntity" -> {
                                return null;
                            }
                            default -> {
                            }
                        }
                    }
                    // Default methods run on the proxy itself, so helpers built on getBlockState
                    // see the overlay rather than the real world.
                    if (method.isDefault()) {
                        return InvocationHandler.invokeDefault(proxy, method, args);
                    }
                    try {
                        return method.invoke(world, args);
                    } catch (InvocationTargetException exception) {
                        // Rethrows the wrapped world's own exception, not the reflection wrapper.
                        throw exception.getCause();
                    }
                }
        );
    }
}
