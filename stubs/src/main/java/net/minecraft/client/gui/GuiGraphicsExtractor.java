// Stand-in for the game's net.minecraft.client.gui.GuiGraphicsExtractor (not served by any registry).
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.Deque;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * Collects one frame of 2D GUI drawing. Draw calls are inert; the pose stack and the scissor
 * stack are real, so code that pushes, transforms and pops reads back what it set.
 */
public final class GuiGraphicsExtractor {
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public Matrix3x2fStack pose() {
        return pose;
    }

    /**
     * Starts clipping to the rectangle, given in the current pose; a nested rectangle is cut to
     * the one around it.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) {
        Vector2f a = pose.transformPosition(new Vector2f(x0, y0));
        Vector2f b = pose.transformPosition(new Vector2f(x1, y1));
        int[] area = {
            (int) Math.floor(Math.min(a.x, b.x)), (int) Math.floor(Math.min(a.y, b.y)),
            (int) Math.ceil(Math.max(a.x, b.x)), (int) Math.ceil(Math.max(a.y, b.y))
        };
        int[] outer = scissors.peekLast();
        if (outer != null) {
            area = new int[] {
                Math.max(area[0], outer[0]), Math.max(area[1], outer[1]),
                Math.max(Math.max(area[0], outer[0]), Math.min(area[2], outer[2])),
                Math.max(Math.max(area[1], outer[1]), Math.min(area[3], outer[3]))
            };
        }
        scissors.addLast(area);
    }

    public void disableScissor() {
        if (scissors.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        scissors.removeLast();
    }

    /** Whether a screen point is inside the current scissor area (everywhere when none is set). */
    public boolean containsPointInScissor(int x, int y) {
        int[] area = scissors.peekLast();
        return area == null || x >= area[0] && x < area[2] && y >= area[1] && y < area[3];
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int colorTop, int colorBottom) {
    }

    public void outline(int x, int y, int width, int height, int color) {
    }

    public void text(Font font, String text, int x, int y, int color) {
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
    }

    public void text(Font font, Component text, int x, int y, int color) {
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
            int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight,
            int color) {
    }

    public void item(ItemStack stack, int x, int y) {
    }

    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
    }

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
    }
}
