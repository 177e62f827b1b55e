// Stand-in client example: renders one frame of a Nexus through the registered renderer, no GPU.
package standin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.solvario.Config;
import com.solvario.NexusEntity;
import com.solvario.NexusState;
import com.solvario.PhaseProgress;
import com.solvario.Registration;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import standin.loader.ModLoading;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Loads the mod on the client side, bakes the registered layers, builds the Nexus renderer through
 * its registered provider, renders one frame and writes the quads as a flat front view PNG.
 */
public final class ClientFrame {
    private static final int FULL_BRIGHT = 0xF000F0;
    private static final int SIZE = 512;

    private ClientFrame() {}

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: ClientFrame <out.png> [phase 1-4] [state ACTIVE|VULNERABLE|DEFEATED] [ageTicks]");
            System.exit(2);
        }
        int phase = args.length > 1 ? Integer.parseInt(args[1]) : 1;
        if (phase < 1 || phase > PhaseProgress.PHASES) throw new IllegalArgumentException("phase must be 1-4");
        NexusState state = args.length > 2 ? NexusState.valueOf(args[2].toUpperCase(Locale.ROOT)) : NexusState.ACTIVE;
        int age = args.length > 3 ? Integer.parseInt(args[3]) : 40;

        Path dir = Files.createTempDirectory("solvario-client");
        try {
            ModLoading.load(Dist.CLIENT, true);
            ModLoading.loadConfigs(dir);
            var layerEvent = new EntityRenderersEvent.RegisterLayerDefinitions();
            ModLoading.postModBus(layerEvent);
            var rendererEvent = new EntityRenderersEvent.RegisterRenderers();
            ModLoading.postModBus(rendererEvent);

            Map<ModelLayerLocation, ModelPart> baked = new HashMap<>();
            layerEvent.layers().forEach((layer, def) -> baked.put(layer, def.get().bakeRoot()));
            EntityType<NexusEntity> type = Registration.NEXUS.get();
            EntityRendererProvider<NexusEntity> provider = rendererEvent.provider(type);
            if (provider == null) throw new IllegalStateException("No renderer registered for the Nexus");
            // NeoForge's EntityRendererProvider.Context takes the render dispatcher, item
            // renderer, model set and more; this stub's takes only the baked layers.
            EntityRenderer<NexusEntity> renderer = provider.create(new EntityRendererProvider.Context(baked));

            Files.createDirectories(dir.resolve("world"));
            // Vanilla's MinecraftServer cannot be built from just a folder and a seed, but this
            // stub's can.
            ServerLevel level = new MinecraftServer(dir.resolve("world"), 1L).overworld();
            NexusEntity nexus = type.create(level);
            int k = phase - 1, perPhase = Config.POINTS_PER_PHASE.get();
            // halfway through the asked phase
            nexus.setPoints(PhaseProgress.phaseStart(k, perPhase)
                    + PhaseProgress.phaseCapacity(k, perPhase, Config.FINAL_PHASE_BUFFER.get()) / 2.0F);
            nexus.setState(state);
            nexus.tickCount = age;

            List<float[]> verts = new ArrayList<>(); // x, y, z, nx, ny, nz
            List<String> textures = new ArrayList<>();
            // Vanilla passes a MultiBufferSource keyed by render type, and its VertexConsumer has
            // many methods; in this stub it is a single-method interface, so a lambda records each
            // vertex instead of drawing it.
            renderer.render(nexus, 0.0F, 0.0F, new PoseStack(), texture -> {
                textures.add(texture.toString());
                return (x, y, z, color, u, v, overlay, light, nx, ny, nz) -> verts.add(new float[]{x, y, z, nx, ny, nz});
            }, FULL_BRIGHT);
            if (verts.size() % 4 != 0) throw new IllegalStateException(verts.size() + " vertices do not make quads");

            float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
            float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
            for (float[] v : verts) {
                for (int a = 0; a < 3; a++) {
                    min[a] = Math.min(min[a], v[a]);
                    max[a] = Math.max(max[a], v[a]);
                }
            }
            System.out.printf(Locale.ROOT, "Nexus phase %s (%d) %s, age %d ticks, texture %s%n",
                    PhaseProgress.roman(nexus.getPhase()), phase, nexus.getState(), age, String.join(",", textures));
            System.out.printf(Locale.ROOT, "quads %d%n", verts.size() / 4);
            System.out.printf(Locale.ROOT, "bounds x %.4f..%.4f y %.4f..%.4f z %.4f..%.4f%n",
                    min[0], max[0], min[1], max[1], min[2], max[2]);
            writePng(verts, min, max, Path.of(args[0]));
            System.out.println("wrote " + args[0]);
        } finally {
            try (Stream<Path> files = Files.walk(dir)) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    /** Orthographic view from +z: far quads first, back faces skipped, each quad one flat shade. */
    private static void writePng(List<float[]> verts, float[] min, float[] max, Path out) throws Exception {
        List<float[][]> quads = new ArrayList<>();
        for (int i = 0; i < verts.size(); i += 4) {
            if (verts.get(i)[5] > 0.0F) quads.add(verts.subList(i, i + 4).toArray(new float[0][]));
        }
        quads.sort(Comparator.comparingDouble(q -> q[0][2] + q[1][2] + q[2][2] + q[3][2]));
        float span = Math.max(max[0] - min[0], max[1] - min[1]) * 1.1F;
        float cx = (min[0] + max[0]) / 2.0F, cy = (min[1] + max[1]) / 2.0F;
        BufferedImage img = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(28, 30, 36));
        g.fillRect(0, 0, SIZE, SIZE);
        float lx = 0.4F, ly = 0.7F, lz = 0.6F, ll = (float) Math.sqrt(lx * lx + ly * ly + lz * lz);
        for (float[][] q : quads) {
            float[] n = q[0];
            float shade = 0.35F + 0.65F * Math.max(0.0F, (n[3] * lx + n[4] * ly + n[5] * lz) / ll);
            g.setColor(new Color(Math.round(150 * shade), Math.round(70 * shade), Math.round(170 * shade)));
            Polygon p = new Polygon();
            for (float[] v : q) {
                p.addPoint(Math.round(SIZE / 2.0F + (v[0] - cx) / span * SIZE),
                        Math.round(SIZE / 2.0F - (v[1] - cy) / span * SIZE));
            }
            g.fillPolygon(p);
        }
        g.dispose();
        Path parent = out.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        ImageIO.write(img, "png", out.toFile());
    }
}
