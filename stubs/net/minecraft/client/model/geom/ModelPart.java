// Stand-in for Minecraft's ModelPart (host API, not the real code).
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/** A baked part: its boxes, its named children and a pose (offsets in 1/16 block, radians). */
public final class ModelPart {
    public float x, y, z;
    public float xRot, yRot, zRot;
    public float xScale = 1.0F, yScale = 1.0F, zScale = 1.0F;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public ModelPart getChild(String name) {
        ModelPart p = children.get(name);
        if (p == null) throw new NoSuchElementException("Can't find part " + name);
        return p;
    }

    public void loadPose(PartPose pose) {
        x = pose.x();
        y = pose.y();
        z = pose.z();
        xRot = pose.xRot();
        yRot = pose.yRot();
        zRot = pose.zRot();
    }

    /** Emits this part's boxes, then its children's, under this part's pose. */
    public void render(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
        // This stub has no visible or skipDraw flag, so every part and its children are always
        // drawn, unlike Minecraft's ModelPart, which skips a part whose visible flag is false.
        pose.pushPose();
        pose.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (zRot != 0.0F) pose.rotateZ(zRot);
        if (yRot != 0.0F) pose.rotateY(yRot);
        if (xRot != 0.0F) pose.rotateX(xRot);
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) pose.scale(xScale, yScale, zScale);
        for (Cube c : cubes) c.emit(pose, buffer, light, overlay, color);
        for (ModelPart child : children.values()) child.render(pose, buffer, light, overlay, color);
        pose.popPose();
    }

    /** An axis-aligned box in part space (1/16 block) with its box-unwrapped texture rectangles. */
    public static final class Cube {
        // corner index bits: 1 = max x, 2 = max y, 4 = max z; each face counter-clockwise from outside
        private static final int[][] FACES = {{0, 4, 6, 2}, {1, 3, 7, 5}, {0, 1, 5, 4}, {2, 6, 7, 3},
                {0, 2, 3, 1}, {4, 5, 7, 6}};
        private static final float[][] NORMALS = {{-1, 0, 0}, {1, 0, 0}, {0, -1, 0}, {0, 1, 0},
                {0, 0, -1}, {0, 0, 1}};
        private final float[] min, max;
        private final float[][] uv = new float[6][];

        public Cube(int u, int v, float x, float y, float z, float w, float h, float d, float grow,
                    int texW, int texH) {
            min = new float[]{x - grow, y - grow, z - grow};
            max = new float[]{x + w + grow, y + h + grow, z + d + grow};
            float[][] rects = { // u0, v0, u1, v1 in pixels, in FACES order
                    {u + d + w, v + d, u + 2 * d + w, v + d + h}, {u, v + d, u + d, v + d + h},
                    {u + d, v, u + d + w, v + d}, {u + d + w, v, u + d + 2 * w, v + d},
                    {u + d, v + d, u + d + w, v + d + h}, {u + 2 * d + w, v + d, u + 2 * d + 2 * w, v + d + h}};
            for (int f = 0; f < 6; f++) {
                float[] r = rects[f];
                uv[f] = new float[]{r[0] / texW, r[1] / texH, r[2] / texW, r[3] / texH};
            }
        }

        void emit(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
            for (int f = 0; f < 6; f++) {
                float[] n = pose.transformNormal(NORMALS[f][0], NORMALS[f][1], NORMALS[f][2]);
                float[] r = uv[f];
                for (int k = 0; k < 4; k++) {
                    int i = FACES[f][k];
                    float[] p = pose.transform(((i & 1) != 0 ? max[0] : min[0]) / 16.0F,
                            ((i & 2) != 0 ? max[1] : min[1]) / 16.0F, ((i & 4) != 0 ? max[2] : min[2]) / 16.0F);
                    buffer.addVertex(p[0], p[1], p[2], color, k < 2 ? r[0] : r[2], k == 0 || k == 3 ? r[3] : r[1],
                            overlay, light, n[0], n[1], n[2]);
                }
            }
        }
    }
}
