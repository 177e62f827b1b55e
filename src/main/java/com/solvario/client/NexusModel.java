/*
 * Defines and animates the entity's block model: a core of fourteen stacked square slabs carrying
 * a crown of three spikes, five protrusions and five drips, plus six legs of four segments each
 * that stand on a ring around the center. createBodyLayer builds the part tree once, and the
 * constructor then looks up parts by the exact names it gave them, so renaming a part in one place
 * requires the same change in the other. setupAnim runs every frame and overwrites the core's
 * scale, position and rotations, the spikes' roll, the first three segments of each leg and the
 * drips' rotations, using the entity's phase and whether it is in the VULNERABLE state.
 * renderToBuffer draws the whole tree from the root.
 */
package com.solvario.client;

import com.solvario.NexusEntity;
import com.solvario.NexusState;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The Nexus model: a core of stacked square rings, widest in the middle, with a small
 * crown of spikes, scattered protrusions and hanging drips, plus six articulated legs.
 * Animated: breathing, bobbing and slow rotation that speed up with the phase,
 * wobble from phase 2 or when vulnerable, and leg and drip sway.
 */
public class NexusModel<T extends NexusEntity> extends EntityModel<T> {
    /**
     * Location under which the renderer bakes this model's part tree; createBodyLayer's definition
     * has to be registered under this same location for that lookup to work.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("solvario", "nexus"), "main");

    /** Resting vertical offset of the core. */
    private static final float CORE_BASE_Y = 4.0F;
    // Rest lean of each leg segment (radians).
    private static final float S1_LEAN = -0.55F, S2_LEAN = -0.42F, S3_LEAN = -0.32F, S4_LEAN = -0.20F;
    private static final float LEG_SPLAY = 1.05F; // outward tilt of the foot (radians)
    /** Horizontal distance of each foot from the center. */
    private static final float FOOT_OUT = 12.0F;
    /**
     * Sets how many legs are built, the size of the leg arrays and their yaw spacing: 2π/6, so the
     * legs stand 60 degrees apart.
     */
    private static final int LEG_COUNT = 6;

    private final ModelPart root;
    private final ModelPart core;
    private final ModelPart crown;
    private final ModelPart drips;
    private final ModelPart legs;
    /**
     * Index i holds the segments of leg i. Only s1 to s3 are stored, so s4 and the tip always keep
     * their rest lean and are never animated.
     */
    private final ModelPart[] legS1 = new ModelPart[LEG_COUNT];
    private final ModelPart[] legS2 = new ModelPart[LEG_COUNT];
    private final ModelPart[] legS3 = new ModelPart[LEG_COUNT];
    private final ModelPart[] dripParts; // the four drips plus the root drip

    /**
     * Every getChild name here must match a name given in createBodyLayer or addLeg.
     */
    public NexusModel(ModelPart root) {
        this.root = root;
        core = root.getChild("core");
        crown = core.getChild("crown");
        drips = core.getChild("drips");
        legs = root.getChild("legs");
        for (int i = 0; i < LEG_COUNT; i++) {
            // Walks legs → legN → foot → s1 → s2 → s3, the same nesting that addLeg builds.
            ModelPart foot = legs.getChild("leg" + i).getChild("foot");
            legS1[i] = foot.getChild("s1");
            legS2[i] = legS1[i].getChild("s2");
            legS3[i] = legS2[i].getChild("s3");
        }
        // d0 to d3 take indices 0 to 3 and the root drip takes 4, and each index sets that drip's
        // phase offset in setupAnim.
        dripParts = new ModelPart[]{
                drips.getChild("d0"), drips.getChild("d1"), drips.getChild("d2"),
                drips.getChild("d3"), drips.getChild("droot")
        };
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // CubeDeformation.NONE keeps every box at exactly the size given.
        CubeDeformation deform = CubeDeformation.NONE;

        /* ---------------- core: stacked rings, widest in the middle ---------------- */
        PartDefinition core = root.addOrReplaceChild("core", CubeListBuilder.create(),
                PartPose.offset(0.0F, CORE_BASE_Y, 0.0F));
        // {yMin, yMax, half, texU, texV}
        var caps = new float[][]{
                {4.0F, 5.5F, 2.5F, 110.0F, 0.0F},
                {2.0F, 4.0F, 4.0F, 0.0F, 0.0F},
                {0.0F, 2.0F, 5.2F, 0.0F, 0.0F},
                {-1.5F, 0.0F, 6.1F, 0.0F, 0.0F},
                {-3.0F, -1.5F, 6.8F, 0.0F, 0.0F},
                {-4.5F, -3.0F, 7.2F, 0.0F, 0.0F},
                {-6.0F, -4.5F, 7.5F, 0.0F, 18.0F},
                {-7.5F, -6.0F, 7.5F, 0.0F, 18.0F},
                {-9.0F, -7.5F, 7.2F, 0.0F, 0.0F},
                {-10.5F, -9.0F, 6.8F, 0.0F, 0.0F},
                {-12.0F, -10.5F, 6.1F, 0.0F, 0.0F},
                {-13.5F, -12.0F, 5.2F, 0.0F, 0.0F},
                {-15.0F, -13.5F, 4.0F, 0.0F, 0.0F},
                {-16.5F, -15.0F, 2.5F, 110.0F, 10.0F}
        };
        // Each row becomes a square slab 2×half wide, centered on the Y axis. For example, row {2,
        // 4, 4.0} gives an 8×2×8 box spanning y 2 to 4.
        for (int i = 0; i < caps.length; i++) {
            float[] c = caps[i];
            // depth is yMax − yMin: 1.5 for most rows and 2 for the two rows spanning y 0 to 4.
            // The texture offsets are stored as floats and cast to int.
            float hw = c[2], depth = c[1] - c[0];
            core.addOrReplaceChild("c" + i,
                    CubeListBuilder.create().texOffs((int) c[3], (int) c[4])
                            .addBox(-hw, c[0], -hw, hw * 2.0F, depth, hw * 2.0F, deform),
                    PartPose.ZERO);
        }

        /* ---- crown: three small spikes ---- */
        PartDefinition crown = core.addOrReplaceChild("crown", CubeListBuilder.create(), PartPose.ZERO);
        for (int i = 0; i < 3; i++) {
            // The spikes are 120 degrees apart on a radius of 1.2, based at y -16.5, the top row's
            // yMin (model y points down), and rise from there.
            float yawC = (float) (i * Math.PI * 2.0 / 3.0);
            // With radius 1.2, spike 0 sits at (1.2, 0) and spike 1 at about (−0.6, 1.04).
            float cx = (float) (Math.cos(yawC) * 1.2);
            float cz = (float) (Math.sin(yawC) * 1.2);
            // The box runs from y −3 to 0, so the spike rises from its pivot, and the tip at −3
            // continues it upward. The 0.35 roll is only the rest pose, because setupAnim replaces
            // it every frame.
            PartDefinition s = crown.addOrReplaceChild("spike" + i,
                    CubeListBuilder.create().texOffs(130 + i * 12, 0)
                            .addBox(-1.0F, -3.0F, -1.0F, 2.0F, 3.0F, 2.0F, deform),
                    PartPose.offsetAndRotation(cx, -16.5F, cz, 0.0F, yawC, 0.35F));
            s.addOrReplaceChild("tip",
                    CubeListBuilder.create().texOffs(130 + i * 12, 5)
                            .addBox(-0.6F, -2.0F, -0.6F, 1.2F, 2.0F, 1.2F, deform),
                    PartPose.offset(0.0F, -3.0F, 0.0F));
        }

        /* ---- protrusions scattered over the mass ---- */
        PartDefinition clumps = core.addOrReplaceChild("clumps", CubeListBuilder.create(), PartPose.ZERO);
        // Integer {cx, cy, cz} gives each clump's center, and the box is centered on it. The first
        // clump spans x 4.5 to 7.5, y −4.5 to −1.5 and z 1.5 to 4.5.
        int[][] cp = { // {cx, cy, cz, w, h, d, texU, texV}
                {6, -3, 3, 3, 3, 3, 60, 0},
                {-7, -4, -2, 3, 3, 3, 60, 6},
                {2, -5, 7, 3, 3, 3, 60, 12},
                {-3, -7, -7, 3, 3, 3, 74, 0},
                {4, -10, 4, 2, 2, 2, 74, 6}
        };
        for (int i = 0; i < cp.length; i++) {
            int[] c = cp[i];
            clumps.addOrReplaceChild("clump" + i,
                    CubeListBuilder.create().texOffs(c[6], c[7])
                            .addBox(c[0] - c[3] / 2.0F, c[1] - c[4] / 2.0F, c[2] - c[5] / 2.0F, c[3], c[4], c[5], deform),
                    PartPose.ZERO);
        }

        /* ---------------- drips: four small ones and one larger root drip ---------------- */
        PartDefinition drips = core.addOrReplaceChild("drips", CubeListBuilder.create(), PartPose.ZERO);
        // Pairs are {x, z}. All drips hang from y 5, inside the bottom row (4 to 5.5).
        float[][] dripPos = {{2.0F, 1.0F}, {-2.0F, -1.5F}, {1.5F, -2.0F}, {-2.5F, 1.5F}};
        // Each drip box extends 4 units in +y (downward) from its pivot, and its tip is attached
        // at y 4 so it continues the drip's length.
        for (int i = 0; i < 4; i++) {
            PartDefinition d = drips.addOrReplaceChild("d" + i,
                    CubeListBuilder.create().texOffs(190 + i * 4, 0)
                            .addBox(-0.5F, 0.0F, -0.5F, 1.0F, 4.0F, 1.0F, deform),
                    PartPose.offset(dripPos[i][0], 5.0F, dripPos[i][1]));
            d.addOrReplaceChild("tip",
                    CubeListBuilder.create().texOffs(190 + i * 4, 6)
                            .addBox(-0.4F, 0.0F, -0.4F, 0.8F, 2.0F, 0.8F, deform),
                    PartPose.offset(0.0F, 4.0F, 0.0F));
        }
        // The root drip hangs at the center. It is 6 long, and its tip starts at its lower end (y
        // 6).
        PartDefinition dripRoot = drips.addOrReplaceChild("droot",
                CubeListBuilder.create().texOffs(210, 0)
                        .addBox(-1.0F, 0.0F, -1.0F, 2.0F, 6.0F, 2.0F, deform),
                PartPose.offset(0.0F, 5.0F, 0.0F));
        dripRoot.addOrReplaceChild("rtip",
                CubeListBuilder.create().texOffs(220, 0)
                        .addBox(-0.7F, 0.0F, -0.7F, 1.4F, 3.0F, 1.4F, deform),
                PartPose.offset(0.0F, 6.0F, 0.0F));

        /* ---------------- legs: six articulated legs spaced evenly around the center ---------------- */
        PartDefinition legs = root.addOrReplaceChild("legs", CubeListBuilder.create(),
                PartPose.offset(0.0F, CORE_BASE_Y + 20.0F, 0.0F));
        // Leg i gets yaw i × 60°.
        for (int i = 0; i < LEG_COUNT; i++) {
            addLeg(legs, "leg" + i, (float) (i * Math.PI * 2.0 / LEG_COUNT));
        }

        // The 256×256 texture size covers the largest offsets used, up to u 234.
        return LayerDefinition.create(mesh, 256, 256);
    }

    /** One leg: rotation pivot -> foot (outward offset + splay) -> chain of segments that taper. */
    private static void addLeg(PartDefinition legs, String name, float yaw) {
        CubeDeformation deform = CubeDeformation.NONE;
        // Rotating the leg pivot about Y means the foot's offset along local +X ends up pointing
        // in that leg's direction.
        PartDefinition leg = legs.addOrReplaceChild(name, CubeListBuilder.create(), PartPose.rotation(0, yaw, 0));
        // The foot sits FOOT_OUT (12) units out from the center and is rolled LEG_SPLAY about Z.
        PartDefinition fp = leg.addOrReplaceChild("foot", CubeListBuilder.create(),
                PartPose.offsetAndRotation(FOOT_OUT, 0.0F, 0.0F, 0.0F, 0.0F, LEG_SPLAY));
        // s1 is the first segment; j1 a joint nodule at its pivot
        PartDefinition s1 = fp.addOrReplaceChild("s1",
                CubeListBuilder.create().texOffs(120, 32).addBox(-2.0F, -8.0F, -2.0F, 4.0F, 8.0F, 4.0F, deform),
                PartPose.rotation(0, 0, S1_LEAN));
        s1.addOrReplaceChild("j1",
                CubeListBuilder.create().texOffs(140, 32).addBox(-2.5F, -2.5F, -2.5F, 5.0F, 5.0F, 5.0F, deform),
                PartPose.ZERO);
        PartDefinition s2 = s1.addOrReplaceChild("s2",
                CubeListBuilder.create().texOffs(160, 32).addBox(-1.7F, -7.0F, -1.7F, 3.4F, 7.0F, 3.4F, deform),
                PartPose.offsetAndRotation(0.0F, -8.0F, 0.0F, 0, 0, S2_LEAN));
        s2.addOrReplaceChild("j2",
                CubeListBuilder.create().texOffs(176, 32).addBox(-2.1F, -2.1F, -2.1F, 4.2F, 4.2F, 4.2F, deform),
                PartPose.ZERO);
        PartDefinition s3 = s2.addOrReplaceChild("s3",
                CubeListBuilder.create().texOffs(194, 32).addBox(-1.4F, -6.0F, -1.4F, 2.8F, 6.0F, 2.8F, deform),
                PartPose.offsetAndRotation(0.0F, -7.0F, 0.0F, 0, 0, S3_LEAN));
        s3.addOrReplaceChild("j3",
                CubeListBuilder.create().texOffs(208, 32).addBox(-1.7F, -1.7F, -1.7F, 3.4F, 3.4F, 3.4F, deform),
                PartPose.ZERO);
        PartDefinition s4 = s3.addOrReplaceChild("s4",
                CubeListBuilder.create().texOffs(224, 32).addBox(-1.1F, -5.0F, -1.1F, 2.2F, 5.0F, 2.2F, deform),
                PartPose.offsetAndRotation(0.0F, -6.0F, 0.0F, 0, 0, S4_LEAN));
        s4.addOrReplaceChild("tip",
                CubeListBuilder.create().texOffs(234, 32).addBox(-0.7F, -3.0F, -0.7F, 1.4F, 3.0F, 1.4F, deform),
                PartPose.offset(0.0F, -5.0F, 0.0F));
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float yRot, float xRot) {
        // A null entity gives phase 0 and not vulnerable, so the model still animates without an
        // entity.
        int phase = entity == null ? 0 : entity.getPhase();
        boolean vuln = entity != null && entity.getState() == NexusState.VULNERABLE;

        // ---- core: breathing, bobbing and rotation ----
        float speed = 0.04F + phase * 0.012F + (vuln ? 0.05F : 0.0F);
        // t is the shared time base for breathing, spike, leg and drip motion. With phase 0 and
        // not vulnerable, speed is 0.04. With phase 2 and vulnerable, speed is 0.04 + 0.024 + 0.05
        // = 0.114.
        float t = ageInTicks * speed;
        float breathAmp = 0.04F + phase * 0.025F + (vuln ? 0.06F : 0.0F);
        // With phase 0 and not vulnerable, breathAmp is 0.04, so the width pulses between 0.96 and
        // 1.04.
        float pulse = 1.0F + Mth.sin(t) * breathAmp;
        core.xScale = pulse;
        core.zScale = pulse;
        // Height breathes at 0.7 of the speed and half the amplitude, so it drifts out of step
        // with the width.
        core.yScale = 1.0F + Mth.sin(t * 0.7F) * (breathAmp * 0.5F);

        // The bob ignores phase and state: ±1.6 around CORE_BASE_Y.
        core.y = CORE_BASE_Y + Mth.sin(ageInTicks * 0.045F) * 1.6F;
        // yRot grows without limit as ageInTicks grows: 0.0015 rad per tick in phase 0 and 0.0035
        // in phase 2.
        core.yRot = ageInTicks * (0.0015F + phase * 0.001F);

        // wobble from phase 2 on and while vulnerable
        float tiltAmp = (vuln ? 0.10F : 0.0F) + (phase >= 2 ? 0.05F : 0.0F);
        if (tiltAmp > 0.0F) {
            core.zRot = Mth.sin(ageInTicks * 0.06F) * tiltAmp;
            core.xRot = Mth.cos(ageInTicks * 0.07F) * tiltAmp;
        } else {
            // ModelPart keeps its last rotation between frames, so the tilt has to be reset here
            // or an earlier wobble would persist.
            core.zRot = 0.0F;
            core.xRot = 0.0F;
        }

        // crown spikes sway out of step
        for (int i = 0; i < 3; i++) {
            ModelPart sp = crown.getChild("spike" + i);
            // Offsets of 1.3 rad per spike keep the three out of step, each swinging ±0.08 around
            // its rest roll of 0.35.
            sp.zRot = 0.35F + Mth.sin(t * 0.5F + i * 1.3F) * 0.08F;
        }

        // ---- legs: gentle sway around the rest pose that grows with phase ----
        float swayAmp = 0.05F + phase * 0.025F + (vuln ? 0.03F : 0.0F);
        for (int i = 0; i < LEG_COUNT; i++) {
            float off = i * (float) (Math.PI * 2.0 / LEG_COUNT);
            // off spreads the legs 60° apart in time. Each lower segment lags 0.6 rad further and
            // swings with 0.85× then 0.7× the amplitude, so the motion runs down the leg.
            legS1[i].zRot = S1_LEAN + Mth.sin(t * 0.9F + off) * swayAmp;
            legS2[i].zRot = S2_LEAN + Mth.sin(t * 0.9F + off + 0.6F) * (swayAmp * 0.85F);
            legS3[i].zRot = S3_LEAN + Mth.sin(t * 0.9F + off + 1.2F) * (swayAmp * 0.7F);
            // Only the first segment gets forward–back sway, at 0.45× swayAmp.
            legS1[i].xRot = Mth.cos(t * 0.7F + off) * (swayAmp * 0.45F);
        }

        // ---- drips sway too ----
        for (int i = 0; i < dripParts.length; i++) {
            ModelPart d = dripParts[i];
            // Drip sway has a fixed amplitude of ±0.18 and ±0.12 rad. Only its speed follows
            // phase, through t.
            d.zRot = Mth.sin(t * 0.8F + i * 1.1F) * 0.18F;
            d.xRot = Mth.cos(t * 0.7F + i * 1.3F) * 0.12F;
        }
    }

    /**
     * Renders the whole tree from the root, passing light, overlay and packed color straight
     * through.
     */
    public void renderToBuffer(PoseStack pose, VertexConsumer buf, int light, int overlay, int color) {
        root.render(pose, buf, light, overlay, color);
    }
}
