/*
 * Hands out stored books when a player joins, and tells players with the update permission when
 * the updater reports a newer release. A new player gets the first-join books only when per-book
 * permissions are on. A returning player gets each always-give book, and the permission is checked
 * only when that setting is on. Book names are lowercased for the map lookup and the permission
 * node.
 */
package at.lorberix.infobook.listener;

import at.lorberix.infobook.Core;
import at.lorberix.infobook.Updater;

import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;

public class PlayerJoin implements Listener
{
	private Core core;
	
	public PlayerJoin(Core core)
	{
		this.core = core;
	}
	
	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent e)
	{
		Player p = e.getPlayer();
		if(p.hasPermission("infobook.cmd.update"))
		{
			// The updater's result is read only when update checking is enabled in core.
			if(core.update)
			{
				if(core.updater.getResult() == Updater.UpdateResult.UPDATE_AVAILABLE)
				{
					p.sendMessage("§9§lInfoBook §8- " + "§7There is a new update available -> " + "§3/infobook update §7(for Bukkit/Spigot " + core.updater.getLatestGameVersion() + ")");
				}
			}
		}
		
		if(!p.hasPlayedBefore())
		{
			if(core.perBookPermissions)
			{
				for(String bookName : core.firstJoin)
				{
					if(p.hasPermission("infobook.book." + bookName.toLowerCase()))
					{
						ItemStack item = core.books.get(bookName.toLowerCase());
						if(item == null)
						{
							// Names in the list that have no stored book are skipped without a
							// message.
							continue;
						}
						if(core.placeholders)
						{
							// work on a copy so the stored book keeps its placeholders
							item = item.clone();
							BookMeta bookMeta = (BookMeta) item.getItemMeta();
							List<String> pages = bookMeta.getPages();
							bookMeta.setPages(PlaceholderAPI.setPlaceholders(p, pages));
							item.setItemMeta(bookMeta);
						}
						p.getInventory().addItem(item);						
					}
				}
				return;
			}
		}
		else
		{
			if(!core.alwaysgive.isEmpty())
			{
				for(String bookName : core.alwaysgive)
				{
					// For example, with per-book permissions on, a book named "Rules" needs
					// infobook.book.rules; with them off, every listed book is given.
					if((core.perBookPermissions && p.hasPermission("infobook.book." + bookName.toLowerCase())) || !core.perBookPermissions)
					{
						ItemStack item = core.books.get(bookName.toLowerCase());
						if(item == null)
						{
							continue;
						}
						if(core.placeholders)
						{
							// work on a copy so the stored book keeps its placeholders
							item = item.clone();
							BookMeta bookMeta = (BookMeta) item.getItemMeta();
							List<String> pages = bookMeta.getPages();
							bookMeta.setPages(PlaceholderAPI.setPlaceholders(p, pages));
							item.setItemMeta(bookMeta);
						}
						p.getInventory().addItem(item);
					}
				}
				return;
			}	
		}
	}
}
