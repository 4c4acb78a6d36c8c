/*
 * Defines the server settings for hardcore deaths: the punishment mode, its duration, the
 * dimensions where it applies and whether ops are exempt. The static block builds the spec once
 * and binds the field handles of the single INSTANCE to CONFIG_SPEC, so reading INSTANCE's handles
 * returns the values loaded into that spec. isWorldEnabled turns the whitelist into a
 * per-dimension check.
 */
package com.example.hardcorehc.config;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

public class HardcoreConfig {
    public static final HardcoreConfig INSTANCE;
    public static final ModConfigSpec CONFIG_SPEC;

    static {
        // configure passes a fresh builder to the private constructor, then returns both the
        // constructed object and the finished spec built from that builder.
        Pair<HardcoreConfig, ModConfigSpec> pair =
                new ModConfigSpec.Builder().configure(HardcoreConfig::new);
        INSTANCE = pair.getLeft();
        CONFIG_SPEC = pair.getRight();
    }

    public enum Mode {
        BAN,
        SPECTATOR
    }

    public final ModConfigSpec.EnumValue<Mode> mode;
    public final ModConfigSpec.LongValue banDurationSeconds;
    public final ModConfigSpec.ConfigValue<List<? extends String>> worldsWhitelist;
    public final ModConfigSpec.BooleanValue opsBypass;

    private HardcoreConfig(ModConfigSpec.Builder builder) {
        // This push is paired with the pop at the end, so all four keys sit under the "hardcorehc"
        // section.
        builder.comment("Hardcore HC server configuration").push("hardcorehc");

        mode = builder
                .comment(
                        "What to do when a player dies in a hardcore-enabled world.",
                        "BAN = ban player for banDurationSeconds",
                        "SPECTATOR = keep player on server but switch to spectator mode"
                )
                .defineEnum("mode", Mode.BAN);

        banDurationSeconds = builder
                .comment(
                        "Ban/spectator duration in seconds.",
                        "Used for both BAN and SPECTATOR modes.",
                        "0 or negative = permanent ban / infinite spectator."
                )
                .defineInRange("banDurationSeconds", 0L, Long.MIN_VALUE, Long.MAX_VALUE);

        worldsWhitelist = builder
                .comment(
                        "Worlds where hardcore is active.",
                        "Use dimension key string, e.g.:",
                        "\"minecraft:overworld\", \"minecraft:the_nether\".",
                        "Empty list = all worlds."
                )
                .define("worldsWhitelist", List.of());

        opsBypass = builder
                .comment("If true, players with permission level >= 2 (ops) ignore hardcore logic.")
                .define("opsBypass", true);

        builder.pop();
    }

    /**
     * Matching is exact on the full key string, so "minecraft:overworld" passes only if listed
     * verbatim; a null or empty list enables every dimension.
     */
    public boolean isWorldEnabled(String dimensionKey) {
        List<? extends String> list = worldsWhitelist.get();
        if (list == null || list.isEmpty()) {
            return true;
        }
        return list.contains(dimensionKey);
    }
}
