// Stand-in for the game's net.minecraft.util.Prediction (not served by any registry).
package net.minecraft.util;

/** Whether an inventory change is also predicted on the client or done by the server alone. */
public enum Prediction {
    SERVER_ONLY,
    CLIENT_PREDICTED
}
