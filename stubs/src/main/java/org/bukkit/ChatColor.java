// Stand-in (stubs/): a plain replacement for the Bukkit API and server, not the real one.
package org.bukkit;

/** Stand-in for the Bukkit API: the chat colours the plugin uses, written as section-sign codes. */
public enum ChatColor {
    /**
     * Only four of Bukkit's colours exist in this stub.
     */
    GRAY('7'), GREEN('a'), RED('c'), YELLOW('e');

    private static final char COLOR_CHAR = '\u00A7';

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    /** Turns e.g. "&a" into the colour code; characters that name no code are left as they are. */
    public static String translateAlternateColorCodes(char altColorChar, String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i + 1 < chars.length; i++) {
            if (chars[i] == altColorChar && "0123456789abcdefklmnorABCDEFKLMNOR".indexOf(chars[i + 1]) >= 0) {
                chars[i] = COLOR_CHAR;
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    @Override
    public String toString() {
        return "" + COLOR_CHAR + code;
    }
}
