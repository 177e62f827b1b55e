// Stand-in for Minecraft's BlockPosArgument (host API, not the real code).
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** {@code x y z}; {@code ~} or {@code ~n} is relative to the source position; results are floored, loaded or not. */
public final class BlockPosArgument implements ArgumentType<BlockPosArgument.Coordinates> {
    /** Parsed coordinates, resolved against the source position when read. */
    public record Coordinates(boolean[] relative, double[] value) {
        BlockPos resolve(Vec3 origin) {
            return new BlockPos(at(0, origin.x), at(1, origin.y), at(2, origin.z));
        }

        private int at(int i, double origin) {
            return (int) Math.floor(relative[i] ? origin + value[i] : value[i]);
        }
    }

    private BlockPosArgument() {}

    public static BlockPosArgument blockPos() {
        return new BlockPosArgument();
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        boolean[] relative = new boolean[3];
        double[] value = new double[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0 && reader.canRead()) reader.skip();
            if (!reader.canRead() || reader.peek() == ' ') throw reader.error("Incomplete (expected 3 coordinates)");
            if (reader.peek() == '~') {
                relative[i] = true;
                reader.skip();
                if (!reader.canRead() || reader.peek() == ' ') continue;
            }
            // This stub reads absolute values as decimals and floors them on resolve, so 1.5 gives
            // 1, while Minecraft reads absolute block coordinates as integers and rejects 1.5. It
            // also has no ^ local coordinates, which Minecraft accepts.
            value[i] = reader.readDouble();
        }
        return new Coordinates(relative, value);
    }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        return context.getArgument(name, Coordinates.class).resolve(context.getSource().getPosition());
    }
}
