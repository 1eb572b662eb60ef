/*
 * Stand-in for the Minecraft server: it loads and enables the plugin jars in plugins/ of the folder
 * it starts in, then reads console lines. The verbs join, quit, op, as, write, drop and inv act as
 * or on a player (see the README); stop ends the server; any other line runs as a console command.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	/** Every player seen in this run and those online, keyed by lower-case name. */
	private final Map<String, Player> players = new HashMap<>();
	private final Map<String, Player> online = new HashMap<>();
	private final CommandSender console = new CommandSender() {
		@Override
		public void sendMessage(String message) {
			print(message);
		}

		@Override
		public boolean hasPermission(String permission) {
			return true;
		}

		@Override
		public String getName() {
			return "CONSOLE";
		}
	};

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	/**
	 * Here only an exact name, ignoring case, finds an online player; Bukkit's getPlayer also
	 * accepts a unique prefix of an online player's name.
	 */
	public Player getPlayer(String name) {
		return online.get(name.toLowerCase());
	}

	/** Prints a line to the console without its colour codes. */
	public static void print(String text) {
		System.out.println(text.replaceAll("\u00a7.", ""));
	}

	public static void main(String[] args) throws IOException {
		Server server = new Server();
		Bukkit.server = server;
		server.pluginManager.loadPlugins(new File("plugins"));
		print("Done! Type a command, or stop.");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
			try {
				server.console(line.trim());
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		// Running asynchronous tasks end before the process does.
		print("Stopping the server");
	}

	private void console(String line) {
		String[] words = line.split(" ", 3);
		String verb = words[0];
		Player player = words.length > 1 ? getPlayer(words[1]) : null;
		if (verb.equals("join")) {
			Player joined = players.computeIfAbsent(words[1].toLowerCase(), key -> new Player(words[1]));
			online.put(words[1].toLowerCase(), joined);
			print(joined.getName() + " joined the game");
			pluginManager.callEvent(new PlayerJoinEvent(joined));
			joined.setPlayedBefore(true);
		} else if (verb.equals("quit")) {
			// No event is fired on quit here, while Bukkit calls a PlayerQuitEvent for a leaving
			// player.
			online.remove(words[1].toLowerCase());
		} else if (verb.equals("op")) {
			players.computeIfAbsent(words[1].toLowerCase(), key -> new Player(words[1])).setOp(true);
		} else if (!List.of("as", "write", "drop", "inv").contains(verb)) {
			dispatch(console, line);
		} else if (player == null) {
			print(words[1] + " is not online");
		} else if (verb.equals("as")) {
			dispatch(player, words[2]);
		} else if (verb.equals("write")) {
			// A signed written book, "write <player> <title> | <page> | <page>", into the main hand.
			String[] parts = words[2].split("\\s*\\|\\s*");
			ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
			BookMeta meta = (BookMeta) book.getItemMeta();
			meta.setTitle(parts[0]);
			meta.setAuthor(player.getName());
			meta.setPages(Arrays.asList(parts).subList(1, parts.length));
			book.setItemMeta(meta);
			player.getInventory().setItemInMainHand(book);
			print(player.getName() + " holds the book " + parts[0]);
		} else if (verb.equals("drop")) {
			int slot = Integer.parseInt(words[2]);
			ItemStack item = player.getInventory().getItem(slot);
			if (item == null) {
				print("Slot " + slot + " is empty");
				return;
			}
			PlayerDropItemEvent event = new PlayerDropItemEvent(player, new Item(item));
			pluginManager.callEvent(event);
			if (event.isCancelled()) {
				print("The drop was cancelled; the item stays in slot " + slot);
			} else {
				player.getInventory().setItem(slot, null);
				print(player.getName() + " dropped the item in slot " + slot);
			}
		} else {
			print(player.getName() + "'s inventory:");
			PlayerInventory inventory = player.getInventory();
			for (int slot = 0; slot < 36; slot++) {
				if (inventory.getItem(slot) != null) {
					BookMeta meta = (BookMeta) inventory.getItem(slot).getItemMeta();
					print("slot " + slot + ": " + meta.getTitle() + " by " + meta.getAuthor() + ": " + String.join(" | ", meta.getPages()));
				}
			}
		}
	}

	private void dispatch(CommandSender sender, String commandLine) {
		String[] words = commandLine.replaceFirst("^/", "").split(" ");
		PluginCommand command = pluginManager.getCommand(words[0]);
		if (command == null) {
			sender.sendMessage("Unknown command. Type \"/help\" for help.");
		} else {
			command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
		}
	}
}
