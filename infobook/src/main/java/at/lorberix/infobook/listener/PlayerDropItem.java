/*
 * Blocks players from dropping certain named written books. Each dropped written book with a
 * display name is resolved to a book name through core. The drop is cancelled when that name is in
 * core's drop-block set and the player lacks the matching drop permission.
 */
package at.lorberix.infobook.listener;

import at.lorberix.infobook.Core;

import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.ItemStack;

public class PlayerDropItem implements Listener {


    private Core core;

    public PlayerDropItem(Core core) {
        this.core = core;
    }
    
    @EventHandler
    public void onPlayerDropItem(PlayerDropItemEvent e){
        
        ItemStack item = e.getItemDrop().getItemStack();
            
        // The meta and display-name checks let unnamed books drop freely before core.getName is
        // asked for a name.
        if(item.getType() == Material.WRITTEN_BOOK && item.hasItemMeta() && item.getItemMeta().hasDisplayName()){
            String name = core.getName(item);
            // "ERROR" means no known name. Entries are matched lower-cased, so a book named
            // "Rules" is checked against "rules" and exempted by infobook.drop.rules.
            if(!name.equals("ERROR") &&
                    core.dropBlock.contains(name.toLowerCase()) &&
                    !e.getPlayer().hasPermission("infobook.drop."+ name.toLowerCase())){
                e.setCancelled(true);
            }
        }
    }

}
