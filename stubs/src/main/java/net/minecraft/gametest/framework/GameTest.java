// Stand-in for the game's net.minecraft.gametest.framework.GameTest (not served by any registry).
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a static method taking a GameTestHelper as a game test. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    /** The structure the test runs in. */
    String template() default "";

    /** The namespace of the template; empty means the holder's mod id. */
    String templateNamespace() default "";

    /** The ticks after which an unfinished test fails. */
    int timeoutTicks() default 100;
}
