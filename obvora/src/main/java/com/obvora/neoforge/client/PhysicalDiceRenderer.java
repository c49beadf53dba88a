/*
 * Draws one die as six textured cube faces whose placement and spin come from PhysicalDiceMath.
 * draw clamps the value, undoes the vertical squash inherited from the current pose, then lifts
 * and rotates the cube. It then calls cubeFace once per axis direction. For each face, cubeFace
 * first lays a solid ivory quad through opaqueFace and then the pip texture over it.
 */
package com.obvora.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Draws a six-faced die following the motion computed by PhysicalDiceMath. */
final class PhysicalDiceRenderer {
  private PhysicalDiceRenderer() {}

  private static final Identifier DICE = Identifier.fromNamespaceAndPath("obvora",
      "textures/gui/chance_farkle_dice.png");
  private static final Identifier WHITE = Identifier.fromNamespaceAndPath("obvora",
      "textures/gui/expansion_white.png");

  static void draw(
      PoseStack p, GeometryBuffers b, float x, float z, float y, float radius, int value,
      float phase, int seed, int light) {
    // Out-of-range values are clamped, so 0 draws face 1 and 9 draws face 6.
    final int face = Math.max(1, Math.min(6, value));
    final Matrix4f transform = p.last().pose();
    // Length of the pose's transformed X axis, taken as the horizontal scale the die should keep.
    final float uniformScale = (float)Math.sqrt(
        transform.m00() * transform.m00() + transform.m01() * transform.m01() + transform.m02() * transform.m02());
    final float inheritedVerticalScale = (float)Math.sqrt(
        transform.m10() * transform.m10() + transform.m11() * transform.m11() + transform.m12() * transform.m12());
    // Rescaling Y by this ratio makes the Y axis as long as the X axis, so the cube is not
    // flattened. For example, under a 2.6 by 1 by 2.6 pose the ratio is 2.6. The 0.0001 floor
    // avoids dividing by zero.
    final float verticalScale = uniformScale / Math.max(0.0001F, inheritedVerticalScale);
    final PhysicalDiceMath.Motion m = PhysicalDiceMath.motion(phase, seed, radius);
    // The six face numbers are indexed in the same order as the six cubeFace calls below.
    final int[] faces = PhysicalDiceMath.faces(face);
    // The push and pop keep this die's translate, scale and rotation from leaking into later
    // drawing.
    p.pushPose();
    p.translate(x, y, z);
    p.scale(1F, verticalScale, 1F);
    // The lift comes after the vertical correction and before the rotation, so it moves along the
    // corrected up axis while the cube still spins about its own center.
    p.translate(0F, PhysicalDiceMath.support(m, radius, 1F), 0F);
    p.rotate(new Quaternionf().rotateXYZ(m.rx(), m.ry(), m.rz()));
    cubeFace(p, b, radius, faces[0], 0, 1, 0, light);
    cubeFace(p, b, radius, faces[1], 0, -1, 0, light);
    cubeFace(p, b, radius, faces[2], 0, 0, 1, light);
    cubeFace(p, b, radius, faces[3], 0, 0, -1, light);
    cubeFace(p, b, radius, faces[4], -1, 0, 0, light);
    cubeFace(p, b, radius, faces[5], 1, 0, 0, light);
    p.popPose();
  }

  private static void cubeFace(
      PoseStack p, GeometryBuffers b, float r, int face, int nx, int ny, int nz, int light) {
    final float[][] v;
    // Only the sign of the first nonzero normal component picks the corner set, and anything else
    // falls through to +x. Each set is listed in the order that the uv array below follows.
    if (ny > 0) {
      v = new float[][] {{-r, r, -r}, {-r, r, r}, {r, r, r}, {r, r, -r}};
    } else if (ny < 0) {
      v = new float[][] {{-r, -r, r}, {-r, -r, -r}, {r, -r, -r}, {r, -r, r}};
    } else if (nz > 0) {
      v = new float[][] {{-r, -r, r}, {r, -r, r}, {r, r, r}, {-r, r, r}};
    } else if (nz < 0) {
      v = new float[][] {{r, -r, -r}, {-r, -r, -r}, {-r, r, -r}, {r, r, -r}};
    } else if (nx < 0) {
      v = new float[][] {{-r, -r, -r}, {-r, -r, r}, {-r, r, r}, {-r, r, -r}};
    } else {
      v = new float[][] {{r, -r, r}, {r, -r, -r}, {r, r, -r}, {r, r, r}};
    }
    // The dice sheet is read as six 64-pixel cells across 384 pixels, with 4 pixels trimmed on
    // each side. For face 3, u0 is 132/384 = 0.34375 and u1 is 188/384, about 0.4896.
    final float u0 = ((face - 1) * 64 + 4) / 384F;
    final float u1 = ((face - 1) * 64 + 60) / 384F;
    // First write an opaque ivory tile, then its pips.
    opaqueFace(p, b, v, nx, ny, nz, light);
    // Cutout lets the transparent texels around the pips show the ivory quad underneath.
    final VertexConsumer out = b.getBuffer(RenderTypes.entityCutout(DICE));
    // The V range trims one sixteenth from the top and bottom, and the entries pair with v[0] to
    // v[3].
    final float[][] uv = {{u0, 0.0625F}, {u0, 0.9375F}, {u1, 0.9375F}, {u1, 0.0625F}};
    for (int i = 0; i < 4; i++) {
      out.addVertex(p.last(), v[i][0], v[i][1], v[i][2]).setColor(255, 255, 255, 255)
          .setUv(uv[i][0], uv[i][1]).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p.last(), nx, ny, nz);
    }
  }

  private static void opaqueFace(
      PoseStack p, GeometryBuffers b, float[][] v, int nx, int ny, int nz, int light) {
    // A solid quad samples the center of the white texture and is tinted ivory by the vertex
    // colour.
    final VertexConsumer out = b.getBuffer(RenderTypes.entitySolid(WHITE));
    for (float[] vertex : v) {
      // Inset slightly to avoid z-fighting with the pip layer.
      out.addVertex(p.last(), vertex[0] - nx * 0.0005F, vertex[1] - ny * 0.0005F, vertex[2] - nz * 0.0005F)
          .setColor(236, 216, 170, 255).setUv(0.5F, 0.5F).setOverlay(OverlayTexture.NO_OVERLAY)
          .setLight(light).setNormal(p.last(), nx, ny, nz);
    }
  }
}
