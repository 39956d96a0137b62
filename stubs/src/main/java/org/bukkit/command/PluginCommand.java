// Stand-in (stubs/): a plain replacement for the Bukkit API and server, not the real one.
package org.bukkit.command;

import java.util.Collections;
import java.util.List;

/** Stand-in for the Bukkit API: a command from a plugin's plugin.yml. */
public class PluginCommand extends Command {

    private CommandExecutor executor;
    private TabCompleter completer;

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** Stand-in only: runs the command for the sender. */
    public void execute(CommandSender sender, String label, String[] args) {
        // With no executor nothing runs here; Bukkit calls the plugin.
        if (executor != null) executor.onCommand(sender, this, label, args);
    }

    /** Stand-in only: the completions for what the sender typed. */
    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        return completer == null ? Collections.emptyList() : completer.onTabComplete(sender, this, label, args);
    }
}
