/*
 * Keeps an in-memory map from player UUID to ban expiry time in epoch milliseconds, mirrored to a
 * pretty-printed JSON file whose keys are UUID strings. The constructor loads the file once, and
 * every later change rewrites the whole file at once. Long.MAX_VALUE marks a permanent ban, and
 * each query method checks for it before comparing against the current clock.
 */
package com.example.hardcorehc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class HardcoreBanManager {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The TypeToken keeps the generic type, so Gson reads the numbers as Long values instead of
     * its default Double.
     */
    private static final Type MAP_TYPE = new TypeToken<Map<String, Long>>() {}.getType();

    private final Path file;
    /**
     * Values are expiry instants in epoch milliseconds, with Long.MAX_VALUE meaning permanent.
     */
    private final Map<UUID, Long> bans = new HashMap<>();

    public HardcoreBanManager(Path file) {
        this.file = file;
        load();
    }

    private void load() {
        // Clearing first means the map holds only what the file contains.
        bans.clear();
        if (!Files.exists(file)) return;

        try (Reader reader = Files.newBufferedReader(file)) {
            // Gson returns null for an empty file, which the null check turns into "no bans".
            Map<String, Long> raw = GSON.fromJson(reader, MAP_TYPE);
            if (raw != null) {
                raw.forEach((k, v) -> {
                    try {
                        UUID uuid = UUID.fromString(k);
                        bans.put(uuid, v);
                    } catch (IllegalArgumentException ignored) {
                        // некорректный UUID в файле — просто пропускаем
                    }
                });
            }
        } catch (IOException | JsonParseException e) {
            // A read or parse failure leaves the map empty, and the next save overwrites the file.
            e.printStackTrace();
        }
    }

    private void save() {
        try {
            // Creates the config directory if it does not exist yet.
            Files.createDirectories(file.getParent());
            // Converts the keys to strings to match MAP_TYPE, so load can read them back.
            Map<String, Long> raw = new HashMap<>();
            for (Map.Entry<UUID, Long> e : bans.entrySet()) {
                raw.put(e.getKey().toString(), e.getValue());
            }
            try (Writer writer = Files.newBufferedWriter(file)) {
                GSON.toJson(raw, MAP_TYPE, writer);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any earlier expiry for the same player.
     */
    public void ban(UUID uuid, long untilEpochMillis) {
        bans.put(uuid, untilEpochMillis);
        save();
    }

    public void unban(UUID uuid) {
        // Writes the file only when an entry was actually removed.
        if (bans.remove(uuid) != null) {
            save();
        }
    }

    /**
     * @return true, если игрок всё ещё забанен (т.е. время бана не вышло)
     */
    public boolean isStillBanned(UUID uuid) {
        Long until = bans.get(uuid);
        if (until == null) return false;
        if (until == Long.MAX_VALUE) return true;
        long now = System.currentTimeMillis();
        // The expiry is exclusive. At now == until the ban is already over, which matches the >=
        // test in unbanIfExpired.
        return now < until;
    }

    /**
     * Если время бана истекло — снимает бан и перезаписывает файл.
     * @return true, если бан был снят
     */
    public boolean unbanIfExpired(UUID uuid) {
        Long until = bans.get(uuid);
        if (until == null) return false;
        if (until == Long.MAX_VALUE) return false; // навсегда
        long now = System.currentTimeMillis();
        // For example, until=10000 and now=10000 removes the entry and returns true.
        if (now >= until) {
            bans.remove(uuid);
            save();
            return true;
        }
        return false;
    }

    public boolean isPermanent(UUID uuid) {
        Long until = bans.get(uuid);
        return until != null && until == Long.MAX_VALUE;
    }

    /**
     * Остаток в секундах. Для permanent возвращает -1.
     */
    public long getRemainingSeconds(UUID uuid) {
        Long until = bans.get(uuid);
        // -1 covers both "no entry" and "permanent", so callers must use isPermanent or
        // isStillBanned to tell the two apart.
        if (until == null || until == Long.MAX_VALUE) return -1L;
        long now = System.currentTimeMillis();
        long diff = until - now;
        // An expired entry that has not been removed yet reads as 0.
        if (diff <= 0) return 0L;
        // Integer division truncates. For example, 1999 ms left gives 1.
        return diff / 1000;
    }
}
