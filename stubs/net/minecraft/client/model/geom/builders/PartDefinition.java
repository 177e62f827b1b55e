// Stand-in for Minecraft's PartDefinition (host API, not the real code).
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PartDefinition {
    private final CubeListBuilder cubes;
    private final PartPose pose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    PartDefinition(CubeListBuilder cubes, PartPose pose) {
        this.cubes = cubes;
        this.pose = pose;
    }

    /** Adds (or replaces) the named child and returns it. */
    public PartDefinition addOrReplaceChild(String name, CubeListBuilder cubes, PartPose pose) {
        PartDefinition child = new PartDefinition(cubes, pose);
        // Replacing a name here discards the old child's own children, whereas Minecraft's
        // PartDefinition moves them onto the new child.
        children.put(name, child);
        return child;
    }

    ModelPart bake(int texW, int texH) {
        List<ModelPart.Cube> baked = cubes.boxes.stream()
                .map(b -> new ModelPart.Cube(b.u(), b.v(), b.x(), b.y(), b.z(), b.w(), b.h(), b.d(), b.grow(), texW, texH))
                .toList();
        Map<String, ModelPart> kids = new LinkedHashMap<>();
        children.forEach((name, c) -> kids.put(name, c.bake(texW, texH)));
        ModelPart part = new ModelPart(baked, kids);
        part.loadPose(pose);
        return part;
    }
}
