// Stand-in for Mojang brigadier's com.mojang.brigadier.ImmutableStringReader (written for this project; brigadier is not served here).
package com.mojang.brigadier;

/** Read-only view of a string with a cursor. */
public interface ImmutableStringReader {
    String getString();

    int getRemainingLength();

    int getTotalLength();

    int getCursor();

    String getRead();

    String getRemaining();

    boolean canRead(int length);

    boolean canRead();

    char peek();

    char peek(int offset);
}
