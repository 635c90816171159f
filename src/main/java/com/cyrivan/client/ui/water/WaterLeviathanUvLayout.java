/*
 * Maps texture UV coordinates to named model parts by reading a JSON model resource once and
 * caching the result. load maps group uuids to names, walks the outliner tree so each element
 * takes its nearest enclosing named group, then turns each owned element's face UV boxes into
 * integer rectangles grouped by part name. partAt collects every part covering a texel, orders
 * them by their smallest covering rectangle and steps past a given current part, so repeated calls
 * cycle through overlaps. Any read or parse failure is logged and yields an empty list.
 */
package com.cyrivan.client.ui.water;

import com.cyrivan.CyriVan;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

final class WaterLeviathanUvLayout {
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("cyrivan", "water/water_leviathan_form.json");
    /**
     * Null until the first parts() call; the empty list from a failed load is cached too, so a
     * missing resource is not retried.
     */
    private static List<Part> cached;

    private WaterLeviathanUvLayout() {
    }

    static List<Part> parts() {
        if (cached == null) {
            cached = load();
        }
        return cached;
    }

    static Part partAt(int u, int v) {
        return partAt(u, v, null);
    }

    static Part partAt(int u, int v, Part current) {
        // The part with the smallest covering rectangle comes first; stream sorting is stable, so
        // equal areas keep the layout order from load.
        List<Part> candidates = parts().stream()
                .filter(part -> part.contains(u, v))
                .sorted((first, second) -> Integer.compare(first.smallestRegionAt(u, v), second.smallestRegionAt(u, v)))
                .toList();
        if (candidates.isEmpty()) {
            return null;
        }
        // Cycles through overlapping parts at this texel, smallest region first.
        int currentIndex = current == null ? -1 : candidates.indexOf(current);
        // Example: with candidates [eye, head], current null gives eye, current eye gives head,
        // and current head wraps to eye; a current part not covering this texel has index -1 and
        // so also yields the first.
        return candidates.get((currentIndex + 1) % candidates.size());
    }

    private static List<Part> load() {
        try {
            Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(MODEL);
            if (resource.isEmpty()) {
                return List.of();
            }
            JsonObject root;
            try (InputStream stream = resource.get().open();
                 InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                root = JsonParser.parseReader(reader).getAsJsonObject();
            }

            Map<String, String> groupNames = new HashMap<>();
            // A group missing "uuid" or "name" throws inside the try and lands in the catch, so
            // the whole layout becomes empty.
            for (JsonElement rawGroup : root.getAsJsonArray("groups")) {
                JsonObject group = rawGroup.getAsJsonObject();
                groupNames.put(group.get("uuid").getAsString(), group.get("name").getAsString());
            }

            Map<String, String> elementGroups = new HashMap<>();
            collectOwners(root.getAsJsonArray("outliner"), null, groupNames, elementGroups);

            Map<String, List<UvRect>> regions = new LinkedHashMap<>();
            for (JsonElement rawElement : root.getAsJsonArray("elements")) {
                JsonObject element = rawElement.getAsJsonObject();
                String groupName = elementGroups.get(element.get("uuid").getAsString());
                // Elements not reached under a named group in the outliner get no owner, so their
                // faces are never hit-tested.
                if (groupName == null || !element.has("faces")) {
                    continue;
                }
                List<UvRect> partRegions = regions.computeIfAbsent(groupName, ignored -> new ArrayList<>());
                for (Map.Entry<String, JsonElement> face : element.getAsJsonObject("faces").entrySet()) {
                    JsonObject faceObject = face.getValue().getAsJsonObject();
                    if (!faceObject.has("uv")) {
                        continue;
                    }
                    JsonArray uv = faceObject.getAsJsonArray("uv");
                    // Corners are ordered before rounding so flipped UVs such as [8, 4, 2, 0]
                    // become the rectangle (2, 0)-(8, 4).
                    int u0 = Math.round(Math.min(uv.get(0).getAsFloat(), uv.get(2).getAsFloat()));
                    int v0 = Math.round(Math.min(uv.get(1).getAsFloat(), uv.get(3).getAsFloat()));
                    int u1 = Math.round(Math.max(uv.get(0).getAsFloat(), uv.get(2).getAsFloat()));
                    int v1 = Math.round(Math.max(uv.get(1).getAsFloat(), uv.get(3).getAsFloat()));
                    if (u1 > u0 && v1 > v0) {
                        partRegions.add(new UvRect(u0, v0, u1, v1));
                    }
                }
            }
            return regions.entrySet().stream()
                    .map(entry -> new Part(entry.getKey(), List.copyOf(entry.getValue())))
                    .filter(part -> !part.regions().isEmpty())
                    .toList();
        } catch (RuntimeException | IOException exception) {
            CyriVan.LOGGER.warn("Unable to read leviathan UV part layout", exception);
            return List.of();
        }
    }

    private static void collectOwners(JsonArray children, String owner, Map<String, String> groupNames, Map<String, String> elementGroups) {
        for (JsonElement child : children) {
            collectOwner(child, owner, groupNames, elementGroups);
        }
    }

    private static void collectOwner(JsonElement child, String owner, Map<String, String> groupNames, Map<String, String> elementGroups) {
        if (child.isJsonPrimitive()) {
            // Primitive children are element uuids, split on whitespace and recorded only when an
            // enclosing named group exists.
            for (String uuid : child.getAsString().trim().split("\\s+")) {
                if (!uuid.isEmpty() && owner != null) {
                    elementGroups.put(uuid, owner);
                }
            }
            return;
        }
        JsonObject object = child.getAsJsonObject();
        String uuid = object.has("uuid") ? object.get("uuid").getAsString() : "";
        // A child object whose uuid names a group becomes the owner for its subtree; otherwise the
        // enclosing owner carries down.
        String nextOwner = groupNames.getOrDefault(uuid, owner);
        if (!object.has("children")) {
            return;
        }
        JsonElement nested = object.get("children");
        if (nested.isJsonArray()) {
            collectOwners(nested.getAsJsonArray(), nextOwner, groupNames, elementGroups);
        } else if (nested.isJsonPrimitive()) {
            collectOwner(nested, nextOwner, groupNames, elementGroups);
        }
    }

    record Part(String name, List<UvRect> regions) {
        boolean contains(int u, int v) {
            return regions.stream().anyMatch(region -> region.contains(u, v));
        }

        /**
         * Returns Integer.MAX_VALUE when no region covers the texel, which would sort such a part
         * last.
         */
        int smallestRegionAt(int u, int v) {
            return regions.stream()
                    .filter(region -> region.contains(u, v))
                    .mapToInt(UvRect::area)
                    .min()
                    .orElse(Integer.MAX_VALUE);
        }
    }

    record UvRect(int u0, int v0, int u1, int v1) {
        boolean contains(int u, int v) {
            // Half-open bounds: the rectangle (2, 0)-(8, 4) covers u 2..7 and v 0..3, so faces
            // sharing an edge do not both claim it.
            return u >= u0 && u < u1 && v >= v0 && v < v1;
        }

        int area() {
            return (u1 - u0) * (v1 - v0);
        }
    }
}
