// Stand-in for Mojang brigadier's com.mojang.brigadier.LiteralMessage (written for this project; brigadier is not served here).
package com.mojang.brigadier;

/** A plain text message. */
public final class LiteralMessage implements Message {
    private final String text;

    public LiteralMessage(String text) {
        this.text = text;
    }

    @Override
    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
