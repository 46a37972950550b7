// Stand-in for the Bukkit server API.
package org.bukkit.command;

public class Command {

    private final String name;
    private final String usage;
    private CommandExecutor executor;

    // Until an executor is set, the plug-in that declared the command runs it.
    public Command(String name, String usage, CommandExecutor executor) {
        this.name = name;
        this.usage = usage;
        this.executor = executor;
    }

    public String getName() {
        return name;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    // A false result sends the usage line with <command> replaced by the label.
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!executor.onCommand(sender, this, label, args) && usage != null) {
            sender.sendMessage(usage.replace("<command>", label));
        }
        return true;
    }
}
