// Stand-in for Mojang brigadier's com.mojang.brigadier.Message (written for this project; brigadier is not served here).
package com.mojang.brigadier;

/** A text shown to a user. */
public interface Message {
    String getString();
}
