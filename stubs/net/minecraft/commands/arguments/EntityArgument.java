// Stand-in for Minecraft's EntityArgument (host API, not the real code).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** One player: a name, {@code @s} (the source's own player) or {@code @p} (the nearest player). */
public final class EntityArgument implements ArgumentType<String> {
    private EntityArgument() {}

    public static EntityArgument player() {
        return new EntityArgument();
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String word = reader.readWord();
        if (word.isEmpty()) throw reader.error("Expected a player name");
        // This stub accepts only names and the @s and @p selectors, without bracketed options,
        // while Minecraft's player argument also parses other selectors, options and UUIDs.
        if (word.startsWith("@") && !word.equals("@s") && !word.equals("@p")) {
            reader.setCursor(start);
            throw reader.error("Unknown selector type '" + word + "'");
        }
        return word;
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        String who = context.getArgument(name, String.class);
        CommandSourceStack source = context.getSource();
        ServerPlayer found = null;
        if (who.equals("@s")) {
            if (source.getEntity() instanceof ServerPlayer self) found = self;
        } else {
            Vec3 at = source.getPosition();
            double best = Double.MAX_VALUE;
            for (ServerPlayer p : source.getServer().getPlayerList().getPlayers()) {
                if (who.equals("@p")) {
                    double dx = p.getX() - at.x, dy = p.getY() - at.y, dz = p.getZ() - at.z;
                    double d = dx * dx + dy * dy + dz * dz;
                    if (d < best) { best = d; found = p; }
                } else if (p.getGameProfile().getName().equalsIgnoreCase(who)) {
                    found = p;
                    break;
                }
            }
        }
        if (found == null) throw new CommandSyntaxException("No player was found");
        return found;
    }
}
