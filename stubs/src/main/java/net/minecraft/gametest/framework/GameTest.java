// Stand-in of the host (Minecraft): a plain replacement, written from the mod's calls.
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface GameTest {
    int timeoutTicks() default 100;
    String batch() default "defaultBatch";
    int rotationSteps() default 0;
    boolean required() default true;
    boolean manualOnly() default false;
    String template() default "";
    String templateNamespace() default "";
    long setupTicks() default 0L;
    int attempts() default 1;
    int requiredSuccesses() default 1;
    boolean skyAccess() default false;
}
