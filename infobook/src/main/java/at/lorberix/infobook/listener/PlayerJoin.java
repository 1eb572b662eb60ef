/*
 * Runs on every player join. Players with the update permission may first get an update notice.
 * Players who have never played before then receive each book listed in core.firstJoin, and
 * returning players each book in core.alwaysgive. Books are looked up by lower-cased name in
 * core.books. When core.perBookPermissions is on, each book also needs its own permission. When
 * placeholders are enabled, each copy is filled in for the joining player.
 */
package at.lorberix.infobook.listener;

import at.lorberix.infobook.Core;
import at.lorberix.infobook.Updater;
import at.lorberix.infobook.commands.InfoBookCommand;

import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;

public class PlayerJoin implements Listener {

    private Core core;

    public PlayerJoin(Core core) {
        this.core = core;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();

        // The update notice needs both the permission and the update setting, and shows only when
        // the last check has finished and found an update.
        if(p.hasPermission("infobook.cmd.update") && core.update && core.updater != null){
            if(core.updater.getResult() == Updater.UpdateResult.UPDATE_AVAILABLE){
                p.sendMessage(InfoBookCommand.PREFIX+"There is a new update available -> \u00a73/infobook update \u00a77(for Bukkit/Spigot "+ core.updater.getLatestGameVersion()+")");
            }
        }

        if(!p.hasPlayedBefore()){
            for(String bookName : core.firstJoin){
                // Reads as "permissions off, or player holds the book permission". Book "Rules"
                // needs infobook.book.rules only while perBookPermissions is true.
                if((core.perBookPermissions && p.hasPermission("infobook.book."+bookName.toLowerCase())) || !core.perBookPermissions){
                    ItemStack item = core.books.get(bookName.toLowerCase());
                    // Names in the list with no loaded book are skipped without a message.
                    if (item == null)
                        continue;
                    if(core.placeholders) {
                        // work on a copy so the stored book keeps its placeholders
                        item = item.clone();
                        BookMeta bookMeta = (BookMeta) item.getItemMeta();
                        List<String> pages = bookMeta.getPages();
                        // PlaceholderAPI returns the page list with each placeholder replaced by
                        // this player's value.
                        bookMeta.setPages(PlaceholderAPI.setPlaceholders(p, pages));
                        item.setItemMeta(bookMeta);
                    }
                    p.getInventory().addItem(item);
                }
            }
        }else {
            if (!core.alwaysgive.isEmpty()) {
                for (String bookName : core.alwaysgive) {
                    // Same permission gate as for first-join books.
                    if ((core.perBookPermissions && p.hasPermission("infobook.book." + bookName.toLowerCase())) || !core.perBookPermissions) {
                        ItemStack item = core.books.get(bookName.toLowerCase());
                        if (item == null)
                            continue;
                        if (core.placeholders) {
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
            }
        }
    }
}
