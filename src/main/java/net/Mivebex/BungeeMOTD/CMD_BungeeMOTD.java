/*
 * Sends whoever runs the command a fixed block of chat lines with the running version. It compares
 * main.ver, the latest text fetched by the update check, with main.Version to say whether an
 * update is available. main registers this same class under two command names.
 */
package net.Mivebex.BungeeMOTD;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;

public class CMD_BungeeMOTD extends Command {
	
    public CMD_BungeeMOTD(String name) {
    	super(name);
    }
    
    @Override
    public void execute(CommandSender sender, String[] args) {
        // The replace calls turn any '&' colour codes into section-sign codes and strip the §k
        // format code; this literal has neither, so it stays unchanged.
        String Prefix = "§7[§bnimbus§7.§bexample§7] §7".replace("&", "§").replace("§k", "").replace("&k", "");
    	sender.sendMessage(Prefix + "§m-------------------------");
        sender.sendMessage(Prefix + "BungeeMOTD Version: " + main.Version);
        sender.sendMessage(Prefix + "Plugin by Nimbus");
        sender.sendMessage(Prefix + "§m-------------------------");
    	sender.sendMessage(Prefix + "Status: §aOKAY");
        // ver is the raw response body, so a trailing newline or space in it makes this comparison
        // fail and shows the update line.
        if ((main.ver.contentEquals(main.Version))) {
            sender.sendMessage(Prefix + "Version: §aAKTUELL");
      } else {
    	  sender.sendMessage(Prefix + "Version: §cNEUE VERSION VERFÜGBAR §7(" + main.ver + ")");
      }
        sender.sendMessage(Prefix + "§7➥ §eDownload: §ahttps://www.spigotmc.org/resources/37450/");
        sender.sendMessage(Prefix + "§m-------------------------");

    }
}
