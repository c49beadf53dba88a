// Stand-in for Mojang brigadier's com.mojang.brigadier.context.ParsedArgument (written for this project; brigadier is not served here).
package com.mojang.brigadier.context;

/** An argument value and where it was read from. */
public final class ParsedArgument<S, T> {
    private final StringRange range;
    private final T result;

    public ParsedArgument(int start, int end, T result) {
        this.range = StringRange.between(start, end);
        this.result = result;
    }

    public StringRange getRange() {
        return range;
    }

    public T getResult() {
        return result;
    }
}
