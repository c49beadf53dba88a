/*
 * Loads a block-model style JSON from obvora's tabletop_preview resources into a flat array of
 * quad vertices and replays it into an entity cutout buffer. Meshes stay in a static map keyed by
 * name, with grid variants under name plus "#grid", until clearCache empties it. load turns each
 * element's named faces into four corners with UVs divided by the texture size and shifted by any
 * quarter-turn rotation, then appends explicit triangles or quads. Any resource or parse failure
 * becomes an IllegalStateException naming the model.
 */
package com.obvora.neoforge.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/** Preview mesh loaded from a tabletop_preview JSON model and cached by name. */
final class TabletopMesh {
  /**
   * If a load throws inside computeIfAbsent, nothing is stored, so the next get tries the load
   * again.
   */
  private static final Map<String, TabletopMesh> CACHE = new HashMap<>();
  private final Identifier texture;
  private final Vertex[] vertices;

  /**
   * Positions are already in block units and UVs in 0 to 1, so draw does no conversion.
   */
  private record Vertex(float x, float y, float z, float u, float v, float nx, float ny, float nz) {}

  private TabletopMesh(Identifier texture, Vertex[] vertices) {
    this.texture = texture;
    this.vertices = vertices;
  }

  static void clearCache() { CACHE.clear(); }
  static TabletopMesh get(String name) { return CACHE.computeIfAbsent(name, TabletopMesh::load); }

  /**
   * Vertices arrive in groups of four as load builds them, and colour -1 is opaque white.
   */
  void draw(PoseStack p, GeometryBuffers buffers, int light) {
    final VertexConsumer out = buffers.getBuffer(RenderTypes.entityCutout(texture));
    final PoseStack.Pose pose = p.last();
    for (Vertex v : vertices) {
      out.addVertex(pose, v.x, v.y, v.z).setColor(-1).setUv(v.u, v.v)
          .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, v.nx, v.ny, v.nz);
    }
  }

  static TabletopMesh grid(String name) {
    // The separate key keeps the full mesh and the grid mesh of one model from replacing each
    // other.
    return CACHE.computeIfAbsent(name + "#grid", key -> load(name, true));
  }

  private static TabletopMesh load(String name) { return load(name, false); }

  private static TabletopMesh load(String name, boolean gridOnly) {
    final Identifier id = Identifier.fromNamespaceAndPath("obvora", "tabletop_preview/" + name + ".json");
    try (InputStream stream = Minecraft.getInstance().getResourceManager().open(id);
        InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
      final JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
      // Pixel UVs are divided by these values to get 0 to 1 coordinates.
      final float tw = root.get("textureWidth").getAsFloat();
      final float th = root.get("textureHeight").getAsFloat();
      final ArrayList<Vertex> out = new ArrayList<>();
      for (JsonElement element : root.getAsJsonArray("elements")) {
        final JsonObject cube = element.getAsJsonObject();
        final float[] from = xyz(cube.getAsJsonArray("from"));
        final float[] to = xyz(cube.getAsJsonArray("to"));
        // The grid keeps only the elements lying between z 7 and 9.
        if (gridOnly && (from[2] < 7F || to[2] > 9F)) continue;
        for (Map.Entry<String, JsonElement> entry : cube.getAsJsonObject("faces").entrySet()) {
          final JsonObject face = entry.getValue().getAsJsonObject();
          final float[][] c = corners(entry.getKey(), from, to);
          // corners returns null for unknown face names, so those faces are skipped.
          if (c == null) continue;
          final JsonArray uv = face.getAsJsonArray("uv");
          final float u0 = uv.get(0).getAsFloat() / tw, v0 = uv.get(1).getAsFloat() / th;
          final float u1 = uv.get(2).getAsFloat() / tw, v1 = uv.get(3).getAsFloat() / th;
          // The rotation in degrees becomes quarter turns, and floorMod wraps negatives. So -90
          // gives 3 and 450 gives 1. Integer division makes 45 give 0.
          final int turn = face.has("rotation")
              ? Math.floorMod(face.get("rotation").getAsInt() / 90, 4) : 0;
          final float[] n = normal(entry.getKey());
          for (int i = 0; i < 4; i++) {
            // Vertex i takes UV corner (i + turn) mod 4 from the cycle (u0,v0), (u0,v1), (u1,v1),
            // (u1,v0). With turn 1, vertex 0 gets (u0,v1).
            final int at = (i + turn) % 4;
            // X and Z are centered by subtracting 8, and every axis is divided by 16. Y is not
            // centered, so model height 0 stays at the block floor. For example, (16, 8, 0)
            // becomes (0.5, 0.5, -0.5).
            out.add(new Vertex((c[i][0] - 8F) / 16F, c[i][1] / 16F, (c[i][2] - 8F) / 16F,
                at < 2 ? u0 : u1, at == 0 || at == 3 ? v0 : v1, n[0], n[1], n[2]));
          }
        }
      }
      if (root.has("polygons")) {
        for (JsonElement item : root.getAsJsonArray("polygons")) {
          final JsonObject poly = item.getAsJsonObject();
          final JsonArray vxs = poly.getAsJsonArray("vertices");
          final JsonArray uv = poly.getAsJsonArray("uv");
          // Each uv entry pairs with the vertex at the same index, so the counts must match.
          if (vxs.size() < 3 || vxs.size() > 4 || uv.size() != vxs.size()) {
            throw new IllegalArgumentException("A mesh face must be a triangle or quad");
          }
          // The normal is read from the JSON rather than computed and is shared by all of the
          // polygon's vertices. Polygons are added to the grid variant as well.
          final float[] n = xyz(poly.getAsJsonArray("normal"));
          // Triangles repeat their last vertex to fill the quad.
          for (int i = 0; i < 4; i++) {
            final int at = Math.min(i, vxs.size() - 1);
            final float[] p = xyz(vxs.get(at).getAsJsonArray());
            final JsonArray tx = uv.get(at).getAsJsonArray();
            out.add(new Vertex((p[0] - 8F) / 16F, p[1] / 16F, (p[2] - 8F) / 16F,
                tx.get(0).getAsFloat() / tw, tx.get(1).getAsFloat() / th, n[0], n[1], n[2]));
          }
        }
      }
      // The texture field must be a full identifier string, which is parsed as written.
      return new TabletopMesh(Identifier.parse(root.get("texture").getAsString()), out.toArray(Vertex[]::new));
    } catch (Exception e) {
      // This catch also covers a missing resource, malformed JSON and absent or wrongly typed
      // fields.
      throw new IllegalStateException("Invalid tabletop preview model " + id, e);
    }
  }

  private static float[] xyz(JsonArray array) {
    return new float[] {array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat()};
  }

  /**
   * This runs only after corners has accepted the name, so the default case serves "east".
   */
  private static float[] normal(String face) {
    return switch (face) {
      case "up" -> new float[] {0F, 1F, 0F};
      case "down" -> new float[] {0F, -1F, 0F};
      case "north" -> new float[] {0F, 0F, -1F};
      case "south" -> new float[] {0F, 0F, 1F};
      case "west" -> new float[] {-1F, 0F, 0F};
      default -> new float[] {1F, 0F, 0F};
    };
  }

  /**
   * m is the element's from corner and M its to corner. Each face lists its corners in the order
   * that load maps to the UV cycle.
   */
  private static float[][] corners(String face, float[] m, float[] M) {
    final float x0 = m[0], y0 = m[1], z0 = m[2], x1 = M[0], y1 = M[1], z1 = M[2];
    return switch (face) {
      case "up" -> new float[][] {{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}};
      case "down" -> new float[][] {{x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}};
      case "north" -> new float[][] {{x1, y1, z0}, {x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}};
      case "south" -> new float[][] {{x0, y1, z1}, {x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}};
      case "west" -> new float[][] {{x0, y1, z0}, {x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}};
      case "east" -> new float[][] {{x1, y1, z1}, {x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}};
      default -> null;
    };
  }
}
