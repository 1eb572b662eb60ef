/*
 * Stand-in for the PlaceholderAPI plugin, built as target/PlaceholderAPI.jar for plugins/: it fills
 * in the placeholder %player_name%.
 */
package me.clip.placeholderapi;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPI extends JavaPlugin {

	public static List<String> setPlaceholders(Player player, List<String> text) {
		List<String> filled = new ArrayList<>();
		for (String line : text) {
			filled.add(line.replace("%player_name%", player.getName()));
		}
		return filled;
	}
}
