// Stand-in for the Bukkit server API.
package org.bukkit;

// The colour-code work is handed on to the chat library's own ChatColor.
public enum ChatColor {
    GRAY, YELLOW, RED, GREEN;

    @Override
    public String toString() {
        return net.md_5.bungee.api.ChatColor.valueOf(name()).toString();
    }

    public static String translateAlternateColorCodes(char altColorChar, String text) {
        return net.md_5.bungee.api.ChatColor.translateAlternateColorCodes(altColorChar, text);
    }

    public static String stripColor(String text) {
        return net.md_5.bungee.api.ChatColor.stripColor(text);
    }
}
