// Stand-in for the game's net.minecraft.client.player.LocalPlayer (not served by any registry).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.ClientRecipeBook;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.level.GameType;

/**
 * The client's own player: its connection to the server, its recipe book, and the game mode and
 * permissions the server gave it.
 */
public final class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    private final ClientRecipeBook recipeBook = new ClientRecipeBook();
    private GameType gameMode = GameType.SURVIVAL;
    private PermissionSet permissions = PermissionSet.NO_PERMISSIONS;

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.connection = connection;
    }

    public ClientRecipeBook getRecipeBook() {
        return recipeBook;
    }

    @Override
    public GameType gameMode() {
        return gameMode;
    }

    public void setGameMode(GameType gameMode) {
        this.gameMode = gameMode;
    }

    @Override
    public PermissionSet permissions() {
        return permissions;
    }

    public void setPermissions(PermissionSet permissions) {
        this.permissions = permissions;
    }

    /** Asks the server to drop the held item (one, or the whole stack); false without a game mode. */
    public boolean drop(boolean fullStack) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.gameMode == null) {
            return false;
        }
        minecraft.gameMode.dropSelected(fullStack);
        return true;
    }
}
