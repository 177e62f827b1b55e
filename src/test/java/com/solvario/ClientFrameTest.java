/*
 * Loads the mod for the client, posts the layer and renderer registration events on the mod bus,
 * and bakes every registered layer so that a renderer can be built from a provider context. Model
 * geometry is checked by rendering single parts into a vertex consumer that keeps only y values.
 * The test then renders one Nexus at three (phase, age) pairs and captures each frame's vertex
 * positions. Age and phase must each change the output, while a change of age alone keeps the
 * vertex count.
 */
package com.solvario;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.PoseStack;
import com.solvario.client.NexusModel;
import com.solvario.client.NexusRenderer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.loader.ModLoading;

class ClientFrameTest {
    @Test // Job 33
    void nexusRendererRegisteredAndAnimated(@TempDir Path dir) throws Exception {
        ModLoading.load(Dist.CLIENT, true);
        ModLoading.loadConfigs(dir);
        var layers = new EntityRenderersEvent.RegisterLayerDefinitions();
        ModLoading.postModBus(layers);
        var renderers = new EntityRenderersEvent.RegisterRenderers();
        ModLoading.postModBus(renderers);
        assertTrue(layers.layers().containsKey(NexusModel.LAYER));
        Map<ModelLayerLocation, ModelPart> baked = new HashMap<>();
        // Every layer definition is baked, so the context holds the parts for each registered
        // layer, including NexusModel.LAYER, which the renderer looks up.
        layers.layers().forEach((l, def) -> baked.put(l, def.get().bakeRoot()));
        EntityRendererProvider<NexusEntity> provider = renderers.provider(Registration.NEXUS.get());
        assertNotNull(provider);
        EntityRenderer<NexusEntity> renderer = provider.create(new EntityRendererProvider.Context(baked));
        assertInstanceOf(NexusRenderer.class, renderer);
        // model y points down: the crown rises above the core's top row, the drips hang below its bottom row
        ModelPart core = baked.get(NexusModel.LAYER).getChild("core");
        assertTrue(extent(core.getChild("crown"), false) < extent(core.getChild("c13"), false), "crown above the core");
        assertTrue(extent(core.getChild("drips"), true) > extent(core.getChild("c0"), true), "drips below the core");

        Files.createDirectories(dir.resolve("world"));
        // The entity is created with a fresh server's overworld as its level, without being added
        // to the world.
        NexusEntity nx = Registration.NEXUS.get().create(new MinecraftServer(dir.resolve("world"), 1L).overworld());
        List<String> textures = new ArrayList<>();
        List<List<Float>> frames = new ArrayList<>();
        for (int[] f : new int[][]{{0, 40}, {0, 90}, {3, 90}}) {
            // Points sit five past the start of phase f[0]. For example, f[0] = 3 gives 3 *
            // POINTS_PER_PHASE + 5, which leaves getPhase() at 3 after the loop.
            nx.setPoints(f[0] * Config.POINTS_PER_PHASE.get() + 5);
            nx.tickCount = f[1];
            List<Float> v = new ArrayList<>();
            renderer.render(nx, 0, 0, new PoseStack(), tex -> {
                textures.add(tex.toString());
                // The buffer callback records each requested texture and returns a consumer that
                // keeps only x, y and z. Each quad adds 4 vertices of 3 floats, hence the check
                // for a multiple of 12.
                return (x, y, z, c, u, w, o, l, a, b, n) -> { v.add(x); v.add(y); v.add(z); };
            }, 0xF000F0);
            assertFalse(v.isEmpty());
            assertEquals(0, v.size() % 12);
            frames.add(v);
        }
        assertEquals(3, nx.getPhase());
        assertEquals("solvario:textures/entity/nexus.png", textures.get(0));
        assertEquals(frames.get(0).size(), frames.get(2).size());
        assertFalse(frames.get(0).equals(frames.get(1)), "age moves the model");
        assertFalse(frames.get(1).equals(frames.get(2)), "so does the phase");
    }

    /** The greatest (or least) y of a part's quads, in its parent's space. */
    static float extent(ModelPart part, boolean max) {
        // A one-element array lets the lambda update the running extreme. It starts at the
        // opposite end, so the first vertex always replaces it.
        float[] e = {max ? -Float.MAX_VALUE : Float.MAX_VALUE};
        part.render(new PoseStack(), (x, y, z, c, u, w, o, l, a, b, n) -> e[0] = max ? Math.max(e[0], y) : Math.min(e[0], y), 0xF000F0, 0, -1);
        return e[0];
    }
}
