package com.cyrivan.client.renderer.end;

import java.lang.reflect.Method;

/**
 * Tells whether a shader pack (Iris, or Oculus, which shares its API) is drawing the world. Shader
 * packs replace the end portal shader, so the rift then switches to a plain textured render type.
 * The other mod is named only as a string and looked up once; when it is absent, or its API fails,
 * the answer is false.
 */
final class RiftShaderCompatibility {
    private static final String IRIS_API = "net.irisshaders.iris.api.v0.IrisApi";
    private static boolean resolved;
    private static Object api;
    private static Method shaderPackInUse;

    private RiftShaderCompatibility() {
    }

    static boolean shaderPackActive() {
        if (!resolved) {
            resolved = true;
            try {
                Class<?> apiClass = Class.forName(IRIS_API);
                api = apiClass.getMethod("getInstance").invoke(null);
                shaderPackInUse = apiClass.getMethod("isShaderPackInUse");
            } catch (ReflectiveOperationException | LinkageError | RuntimeException absent) {
                api = null;
                shaderPackInUse = null;
            }
        }
        if (api == null || shaderPackInUse == null) {
            return false;
        }
        try {
            return shaderPackInUse.invoke(api) instanceof Boolean inUse && inUse;
        } catch (ReflectiveOperationException | RuntimeException failure) {
            // A failing API is not asked again; the portal render type stays in use.
            api = null;
            return false;
        }
    }
}
