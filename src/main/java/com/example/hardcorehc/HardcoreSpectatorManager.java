package com.example.hardcorehc;

import java.nio.file.Path;
import java.util.UUID;

/**
 * Keeps each hardcore spectator's end time in epoch millis, saved as JSON keyed by the UUID
 * string, the same way HardcoreBanManager keeps bans. Long.MAX_VALUE keeps the player a spectator
 * for good.
 */
public class HardcoreSpectatorManager extends HardcoreBanManager {

    public HardcoreSpectatorManager(Path file) {
        super(file);
    }

    public void putSpectator(UUID uuid, long untilEpochMillis) {
        ban(uuid, untilEpochMillis);
    }

    public void clear(UUID uuid) {
        unban(uuid);
    }
}
