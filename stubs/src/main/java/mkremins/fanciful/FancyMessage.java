/*
 * Stand-in for fanciful's FancyMessage: a chat line of parts, each with an optional item tooltip and
 * click command. The stand-in server has no chat client, so send() writes each part as
 * "text [tooltip: item name] [click: command]".
 */
package mkremins.fanciful;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class FancyMessage {

	private final List<StringBuilder> parts = new ArrayList<>();

	public FancyMessage(String text) {
		then(text);
	}

	public FancyMessage then(String text) {
		parts.add(new StringBuilder(text));
		return this;
	}

	public FancyMessage itemTooltip(ItemStack item) {
		parts.get(parts.size() - 1).append(" [tooltip: ").append(item.getItemMeta().getDisplayName()).append("]");
		return this;
	}

	public FancyMessage command(String command) {
		parts.get(parts.size() - 1).append(" [click: ").append(command).append("]");
		return this;
	}

	public void send(Player player) {
		player.sendMessage(String.join("", parts));
	}
}
