// Stand-in for Forge's net.minecraftforge.gametest.GameTestHolder (not served by any registry).
package net.minecraftforge.gametest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a class whose static @GameTest methods are game tests of the named mod. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GameTestHolder {
    /** The mod id the tests (and, by default, their templates) belong to. */
    String value() default "minecraft";
}
