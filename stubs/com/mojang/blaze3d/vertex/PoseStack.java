// Stand-in for Mojang's blaze3d PoseStack (host API, not the real code).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

/** A stack of 4x4 transforms (row-major); each operation multiplies the top one on the right. */
public class PoseStack {
    private final Deque<float[]> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1});
    }

    public void pushPose() {
        stack.push(stack.peek().clone());
    }

    public void popPose() {
        if (stack.size() == 1) throw new IllegalStateException("popPose without pushPose");
        stack.pop();
    }

    public void translate(float x, float y, float z) {
        float[] m = stack.peek();
        for (int r = 0; r < 4; r++) m[r * 4 + 3] += m[r * 4] * x + m[r * 4 + 1] * y + m[r * 4 + 2] * z;
    }

    public void scale(float x, float y, float z) {
        float[] m = stack.peek();
        for (int r = 0; r < 4; r++) {
            m[r * 4] *= x;
            m[r * 4 + 1] *= y;
            m[r * 4 + 2] *= z;
        }
    }

    /** Rotation about the X axis, in radians. */
    public void rotateX(float rad) { rotate(1, 2, rad); }

    public void rotateY(float rad) { rotate(2, 0, rad); }

    public void rotateZ(float rad) { rotate(0, 1, rad); }

    // columns i, j of the top matrix turned by the angle from axis i towards axis j
    private void rotate(int i, int j, float rad) {
        float[] m = stack.peek();
        float c = (float) Math.cos(rad), s = (float) Math.sin(rad);
        for (int r = 0; r < 4; r++) {
            float a = m[r * 4 + i], b = m[r * 4 + j];
            m[r * 4 + i] = a * c + b * s;
            m[r * 4 + j] = b * c - a * s;
        }
    }

    /** The point (x, y, z) under the current transform. */
    public float[] transform(float x, float y, float z) {
        float[] m = stack.peek();
        return new float[]{m[0] * x + m[1] * y + m[2] * z + m[3],
                m[4] * x + m[5] * y + m[6] * z + m[7],
                m[8] * x + m[9] * y + m[10] * z + m[11]};
    }

    /** The direction (x, y, z) under the current transform, normalised. */
    public float[] transformNormal(float x, float y, float z) {
        float[] m = stack.peek();
        float nx = m[0] * x + m[1] * y + m[2] * z, ny = m[4] * x + m[5] * y + m[6] * z,
                nz = m[8] * x + m[9] * y + m[10] * z;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        return len == 0 ? new float[]{0, 0, 0} : new float[]{nx / len, ny / len, nz / len};
    }
}
