package com.syvilor.util;

import org.bukkit.Bukkit;

/**
 * Detects the running server version so SyviLor can pick the right compatibility
 * code paths at runtime.
 *
 * The version is parsed from a Bukkit version string such as
 * {@code "1.21.11-R0.1-SNAPSHOT"} or {@code "26.2-R0.1-SNAPSHOT"}. Failures fall
 * back to a conservative 1.8 baseline.
 */
public final class ServerVersion {
    /** Newest major version SyviLor was tested on. */
    public static final int TESTED_MAX_MAJOR = 26;
    /** Newest minor version SyviLor was tested on. */
    public static final int TESTED_MAX_MINOR = 2;

    private static final int MAJOR;
    private static final int MINOR;

    static {
        int major = 1;
        int minor = 8;
        try {
            String raw = Bukkit.getBukkitVersion();      // e.g. "26.2-R0.1-SNAPSHOT"
            // Drops everything after the first "-" and splits on dots; "1.21.11-R0.1-SNAPSHOT"
            // gives ["1", "21", "11"], and the patch part is ignored.
            String[] split = raw.split("-")[0].split("\\."); // ["26", "2"]
            if (split.length >= 1) {
                major = Integer.parseInt(split[0].trim());
            }
            if (split.length >= 2) {
                minor = Integer.parseInt(split[1].trim());
            }
        } catch (Exception e) {
            major = 1;
            minor = 8;
        }
        MAJOR = major;
        MINOR = minor;
    }

    private ServerVersion() {
    }

    /** Major version component (the "26" in the 26.2 release). */
    public static int getMajor() {
        return MAJOR;
    }

    /** Minor version component (the "2" in the 26.2 release). */
    public static int getMinor() {
        return MINOR;
    }

    /** True on Minecraft 1.13+ and on any later major version. */
    public static boolean isModern() {
        // Any major above 1 counts as modern regardless of minor, so 26.0 is modern.
        return MAJOR > 1 || MINOR >= 13;
    }

    /** True on pre-1.13 servers. */
    public static boolean isLegacy() {
        return !isModern();
    }

    /** Human-readable "1.21" / "26.2" form of the detected version. */
    public static String displayName() {
        return MAJOR + "." + MINOR;
    }

    /**
     * True when the running server is newer than the version range SyviLor was
     * last tested on.
     */
    public static boolean isNewerThanTested() {
        // Majors decide first; minors are only compared when majors are equal, so 27.0 is newer
        // and 1.99 is not.
        if (MAJOR != TESTED_MAX_MAJOR) {
            return MAJOR > TESTED_MAX_MAJOR;
        }
        return MINOR > TESTED_MAX_MINOR;
    }
}
