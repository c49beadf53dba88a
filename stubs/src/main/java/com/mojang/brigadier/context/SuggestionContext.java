// Stand-in for Mojang brigadier's com.mojang.brigadier.context.SuggestionContext (written for this project; brigadier is not served here).
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

/** The node whose children are suggested, and the input position they start at. */
public class SuggestionContext<S> {
    public final CommandNode<S> parent;
    public final int startPos;

    public SuggestionContext(CommandNode<S> parent, int startPos) {
        this.parent = parent;
        this.startPos = startPos;
    }
}
