/*
 * Plays short sound, particle and title feedback for a single player, with one static method per
 * kind of event. It uses the player's own playSound, spawnParticle and showTitle, so only that
 * player receives the effect. Particles whose names differ between server versions are resolved
 * once, at class load, by trying the modern name and then the legacy one. A particle left
 * unresolved makes spawn skip that effect.
 */
package io.cyrirex.cortex.util;

import java.time.Duration;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.title.Title;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

public class FXUtil {
    /**
     * Each of these may be null if neither name exists on the running server, so they are used
     * only through spawn.
     */
    private static final Particle HAPPY_VILLAGER = particle("HAPPY_VILLAGER", "VILLAGER_HAPPY");
    private static final Particle EXPLOSION_EMITTER = particle("EXPLOSION_EMITTER", "EXPLOSION_LARGE");
    private static final Particle SMOKE = particle("SMOKE", "SMOKE_NORMAL");

    // Returns the first particle name known to this server version, or null if neither exists
    private static Particle particle(String modern, String legacy) {
        for (String name : new String[]{modern, legacy}) {
            try {
                // valueOf throws IllegalArgumentException for an unknown name; that exception is
                // caught so the next name can be tried.
                return Particle.valueOf(name);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return null;
    }

    private static void spawn(Player player, Particle particle, Location at, int count,
                              double dx, double dy, double dz, double extra) {
        // Null means particle found neither name, so the effect is dropped instead of passing null
        // to the server.
        if (particle == null) return;
        player.spawnParticle(particle, at, count, dx, dy, dz, extra);
    }

    public static void playSuccess(Player player) {
        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 2.0f);
        Location eyeLocation = player.getEyeLocation();

        for (int i = 0; i < 8; i++) {
            // Places eight points π/4 apart on a circle of radius 0.5 around the eye position,
            // raised 0.3 blocks.
            double angle = Math.PI * 2 * i / 8;
            double x = Math.cos(angle) * 0.5;
            double z = Math.sin(angle) * 0.5;
            // clone is needed because Location.add changes the object in place; without it, each
            // offset would pile onto the previous one.
            spawn(player, HAPPY_VILLAGER, eyeLocation.clone().add(x, 0.3, z), 1, 0.1, 0.1, 0.1, 0.0);
        }
    }

    public static void playAlert(Player player) {
        player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_LAND, 0.5f, 0.5f);

        Title.title(
                Component.empty(),
                Component.empty(),
                Title.Times.times(Duration.ofMillis(0), Duration.ofMillis(200), Duration.ofMillis(300))
        );

        // Title.Times takes fade-in, stay and fade-out: the title appears at once, stays 100 ms
        // and fades over 200 ms.
        player.showTitle(Title.title(
                Component.text("", NamedTextColor.RED),
                Component.empty(),
                Title.Times.times(Duration.ofMillis(0), Duration.ofMillis(100), Duration.ofMillis(200))
        ));

        spawn(player, EXPLOSION_EMITTER, player.getEyeLocation(), 3, 0.3, 0.3, 0.3, 0.0);
    }

    /**
     * Uses the same sound and particles as the one-argument form, but shows titleText in red with
     * a 100 ms fade-in, a 1 s stay and a 300 ms fade-out.
     */
    public static void playAlert(Player player, String titleText) {
        player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_LAND, 0.5f, 0.5f);
        player.showTitle(Title.title(
                Component.text(titleText, NamedTextColor.RED),
                Component.empty(),
                Title.Times.times(Duration.ofMillis(100), Duration.ofMillis(1000), Duration.ofMillis(300))
        ));
        spawn(player, EXPLOSION_EMITTER, player.getEyeLocation(), 3, 0.3, 0.3, 0.3, 0.0);
    }

    public static void playModeSwitch(Player player) {
        player.playSound(player.getLocation(), Sound.ITEM_TRIDENT_THUNDER, 1.0f, 1.2f);
        player.playSound(player.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 0.7f, 1.5f);

        Location eyeLocation = player.getEyeLocation();
        player.spawnParticle(Particle.END_ROD, eyeLocation, 15, 0.5, 0.5, 0.5, 0.1);

        for (int i = 0; i < 10; i++) {
            // Each offset is uniform in [-0.25, 0.25), scattering ten single sparks with no spread
            // inside a half-block cube around the eyes.
            double offsetX = (Math.random() - 0.5) * 0.5;
            double offsetY = (Math.random() - 0.5) * 0.5;
            double offsetZ = (Math.random() - 0.5) * 0.5;
            player.spawnParticle(
                    Particle.ELECTRIC_SPARK,
                    eyeLocation.clone().add(offsetX, offsetY, offsetZ),
                    1, 0.0, 0.0, 0.0, 0.0
            );
        }
    }

    public static void playError(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 0.8f);
        spawn(player, SMOKE, player.getEyeLocation(), 10, 0.3, 0.3, 0.3, 0.05);
    }

    public static void playTeleport(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.0f);
        // Spawns one block above the feet, near the middle of the body; the 0.5 spread and 1.0
        // speed scatter the 50 particles.
        player.spawnParticle(Particle.PORTAL, player.getLocation().add(0, 1, 0),
                50, 0.5, 0.5, 0.5, 1.0);
    }

    public static void playWarning(Player player) {
        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
        // Two bass notes at slightly different pitches, sent in the same call so they sound
        // together.
        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.6f);
    }

    public static void playClick(Player player) {
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);
    }
}
