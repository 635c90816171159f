/*
 * Saves and loads pixel designs on disk. Export draws both textures into temporary PNGs through
 * DynamicPixelTextureSet.exportPng and packs them with a JSON animation entry into one zip. Import
 * matches the same three entry names, ignoring case, and resamples each PNG to the caller's grid
 * size. Animation JSON is applied over a fallback design, so keys it leaves out keep the
 * fallback's values. Pixels are ARGB in memory and are converted from NativeImage's ABGR layout
 * when read.
 */
package com.cyrivan.client.customization;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class AnimatedPixelDesignIo {
    public static final String MAIN_TEXTURE_ENTRY = "texture.png";
    public static final String PARTICLE_TEXTURE_ENTRY = "particle_texture.png";
    public static final String ANIMATION_ENTRY = "animation.json";

    private AnimatedPixelDesignIo() {
    }

    public static void exportBundle(AnimatedPixelDesign design, Path exportPath, String formatId) throws IOException {
        // The path is made absolute before taking its parent, so a bare file name still yields the
        // working directory to create.
        Files.createDirectories(exportPath.toAbsolutePath().normalize().getParent());

        // exportPng writes to a file path, so the PNGs are written to temp files first and then
        // streamed into the zip; the finally block deletes them even when writing the zip fails.
        Path tempMain = Files.createTempFile("cyrivan_design_main", ".png");
        Path tempParticle = Files.createTempFile("cyrivan_design_particle", ".png");
        try {
            DynamicPixelTextureSet.exportPng(design.mainPixels(), design.mainTextureSize(), tempMain);
            DynamicPixelTextureSet.exportPng(design.particlePixels(), design.particleTextureSize(), tempParticle);

            // Files.newOutputStream creates the file or truncates an existing one. Entries are
            // written as main, particle, then JSON, but the importer does not depend on that
            // order.
            try (OutputStream output = Files.newOutputStream(exportPath);
                 ZipOutputStream zip = new ZipOutputStream(output)) {
                zip.putNextEntry(new ZipEntry(MAIN_TEXTURE_ENTRY));
                Files.copy(tempMain, zip);
                zip.closeEntry();

                zip.putNextEntry(new ZipEntry(PARTICLE_TEXTURE_ENTRY));
                Files.copy(tempParticle, zip);
                zip.closeEntry();

                zip.putNextEntry(new ZipEntry(ANIMATION_ENTRY));
                zip.write(toJson(design, formatId).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        } finally {
            Files.deleteIfExists(tempMain);
            Files.deleteIfExists(tempParticle);
        }
    }

    /**
     * Entries that are absent leave zeroed pixel arrays and a null animation, which
     * applyAnimationJson treats as keeping the fallback. If a name appears twice, the later entry
     * wins.
     */
    public static ImportedBundle importBundle(Path path, int targetMainSize, int targetParticleSize) throws IOException {
        int[] mainPixels = new int[targetMainSize * targetMainSize];
        int[] particlePixels = new int[targetParticleSize * targetParticleSize];
        JsonObject animation = null;

        try (InputStream input = Files.newInputStream(path);
             ZipInputStream zip = new ZipInputStream(input)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Each entry is read fully into memory so that the PNG decoder and the JSON parser
                // get their own stream, not the shared zip stream.
                byte[] entryBytes = readZipEntry(zip);
                if (MAIN_TEXTURE_ENTRY.equalsIgnoreCase(entry.getName())) {
                    mainPixels = samplePngBytes(entryBytes, targetMainSize);
                } else if (PARTICLE_TEXTURE_ENTRY.equalsIgnoreCase(entry.getName())) {
                    particlePixels = samplePngBytes(entryBytes, targetParticleSize);
                } else if (ANIMATION_ENTRY.equalsIgnoreCase(entry.getName())) {
                    // getAsJsonObject throws if the JSON root is not an object; callers in the
                    // editor catch it as a RuntimeException.
                    animation = JsonParser.parseReader(new InputStreamReader(new ByteArrayInputStream(entryBytes), StandardCharsets.UTF_8)).getAsJsonObject();
                }
                zip.closeEntry();
            }
        }

        return new ImportedBundle(mainPixels, particlePixels, animation);
    }

    public static int[] importTexture(Path path, int targetSize) throws IOException {
        try (InputStream input = Files.newInputStream(path);
             NativeImage image = NativeImage.read(input)) {
            return sampleImage(image, targetSize);
        }
    }

    public static JsonObject importAnimation(Path path) throws IOException {
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /**
     * Values are dropped into a text block. visible prints as true or false, and floats go through
     * formatFloat, so a speed of 1.5 prints as 1.5000. The texture file fields always name the
     * bundle's fixed entries.
     */
    public static String toJson(AnimatedPixelDesign design, String formatId) {
        return """
                {
                  "format": "%s",
                  "mainTextureFile": "%s",
                  "particleTextureFile": "%s",
                  "mainTextureSize": %d,
                  "particleTextureSize": %d,
                  "visible": %s,
                  "animationSpeed": %s,
                  "pose1": %s,
                  "pose2": %s
                }""".formatted(
                formatId,
                MAIN_TEXTURE_ENTRY,
                PARTICLE_TEXTURE_ENTRY,
                design.mainTextureSize(),
                design.particleTextureSize(),
                design.visible(),
                formatFloat(design.animationSpeed()),
                poseJson(design.pose1()),
                poseJson(design.pose2())
        );
    }

    /**
     * Pose objects are merged key by key with the fallback pose. animationSpeed takes precedence
     * over flapSpeed, so {"flapSpeed": 2} alone sets the speed to 2.0. Pixels and sizes always
     * come from the fallback.
     */
    public static AnimatedPixelDesign applyAnimationJson(JsonObject root, AnimatedPixelDesign fallback) {
        if (root == null) {
            return fallback;
        }

        PoseTransform pose1 = root.has("pose1") && root.get("pose1").isJsonObject()
                ? poseFromJson(root.getAsJsonObject("pose1"), fallback.pose1())
                : fallback.pose1();
        PoseTransform pose2 = root.has("pose2") && root.get("pose2").isJsonObject()
                ? poseFromJson(root.getAsJsonObject("pose2"), fallback.pose2())
                : fallback.pose2();
        boolean visible = root.has("visible") ? root.get("visible").getAsBoolean() : fallback.visible();
        float animationSpeed = root.has("animationSpeed")
                ? root.get("animationSpeed").getAsFloat()
                : (root.has("flapSpeed") ? root.get("flapSpeed").getAsFloat() : fallback.animationSpeed());

        return new AnimatedPixelDesign(
                fallback.mainPixels(),
                fallback.mainTextureSize(),
                fallback.particlePixels(),
                fallback.particleTextureSize(),
                pose1,
                pose2,
                animationSpeed,
                visible
        );
    }

    /**
     * JSON keys map as center to centerOffset, tilt to rotationDegrees, height to verticalOffset,
     * depth to depthOffset, fold to yawOffsetDegrees and bend to bendDegrees. They must match
     * poseJson so that an export reads back the same pose.
     */
    private static PoseTransform poseFromJson(JsonObject object, PoseTransform fallback) {
        return new PoseTransform(
                getFloat(object, "center", fallback.centerOffset()),
                getFloat(object, "tilt", fallback.rotationDegrees()),
                getFloat(object, "height", fallback.verticalOffset()),
                getFloat(object, "depth", fallback.depthOffset()),
                getFloat(object, "fold", fallback.yawOffsetDegrees()),
                getFloat(object, "bend", fallback.bendDegrees())
        );
    }

    private static float getFloat(JsonObject object, String key, float fallback) {
        return object.has(key) ? object.get(key).getAsFloat() : fallback;
    }

    private static String poseJson(PoseTransform pose) {
        return "{"
                + "\"center\":" + formatFloat(pose.centerOffset()) + ","
                + "\"tilt\":" + formatFloat(pose.rotationDegrees()) + ","
                + "\"height\":" + formatFloat(pose.verticalOffset()) + ","
                + "\"depth\":" + formatFloat(pose.depthOffset()) + ","
                + "\"fold\":" + formatFloat(pose.yawOffsetDegrees()) + ","
                + "\"bend\":" + formatFloat(pose.bendDegrees())
                + "}";
    }

    /**
     * Locale.ROOT keeps the decimal separator a dot whatever the user's locale, so the JSON number
     * stays parseable.
     */
    private static String formatFloat(float value) {
        return String.format(Locale.ROOT, "%.4f", value);
    }

    private static int[] samplePngBytes(byte[] pngBytes, int targetSize) throws IOException {
        try (NativeImage image = NativeImage.read(new ByteArrayInputStream(pngBytes))) {
            return sampleImage(image, targetSize);
        }
    }

    // Nearest-neighbour resample of the image into a square grid of targetSize.
    private static int[] sampleImage(NativeImage image, int targetSize) {
        // A targetSize of 0 gives an empty array.
        int[] pixels = new int[targetSize * targetSize];
        for (int y = 0; y < targetSize; y++) {
            for (int x = 0; x < targetSize; x++) {
                // Integer division maps each target cell to a source pixel: a 64-wide image at
                // target 16 samples x=5 from 5*64/16=20, and an 8-wide image at target 16 samples
                // x=15 from 7. The min keeps the index inside the image.
                int sampleX = Math.min(image.getWidth() - 1, x * image.getWidth() / targetSize);
                int sampleY = Math.min(image.getHeight() - 1, y * image.getHeight() / targetSize);
                // The row-major index x + y*size is the same layout that
                // DynamicPixelTextureSet.buildImage reads.
                pixels[x + y * targetSize] = abgrToArgb(image.getPixelRGBA(sampleX, sampleY));
            }
        }
        return pixels;
    }

    private static byte[] readZipEntry(ZipInputStream zip) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = zip.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * NativeImage packs red in the lowest byte. Swapping red and blue turns 0xFF0000FF, opaque red
     * in ABGR, into 0xFFFF0000 in ARGB.
     */
    private static int abgrToArgb(int abgr) {
        int alpha = (abgr >>> 24) & 0xFF;
        int blue = (abgr >>> 16) & 0xFF;
        int green = (abgr >>> 8) & 0xFF;
        int red = abgr & 0xFF;
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    /**
     * animationJson is null when the bundle had no animation entry.
     */
    public record ImportedBundle(int[] mainPixels, int[] particlePixels, JsonObject animationJson) {
    }
}
