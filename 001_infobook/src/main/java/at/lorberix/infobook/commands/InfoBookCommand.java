/*
 * Handles the /infobook command, which lets senders list, fetch, give, add, delete and reload
 * stored books and trigger a plugin update. Books come from the map held by Core, keyed by
 * lowercase name; added books are written as YAML files under plugins/InfoBook/books, and Core
 * reloads them into that map. Player senders and other senders run two parallel branches: only
 * players can add or get, since those need a hand and an inventory. Each branch records a missing
 * permission in a flag and answers it with a single message after dispatch.
 */
package at.lorberix.infobook.commands;

import at.lorberix.infobook.Core;
import at.lorberix.infobook.Updater;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import mkremins.fanciful.FancyMessage;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;

/**
 * One executor instance serves every invocation; it keeps no per-call state, only the Core
 * reference.
 */
public class InfoBookCommand implements CommandExecutor {
	/**
	 * Supplies the version, config reloads, the books map and the update and placeholders switches
	 * read below.
	 */
	private Core core;
	/**
	 * Uses section-sign color codes, so it renders coloured in game and is prepended to most
	 * replies.
	 */
	public static final String PREFIX = "§9§lInfoBook §8- §7";



	public InfoBookCommand(Core core) {
		this.core = core;
	}

	/**
	 * Maps a book name to its YAML file, or returns null when the resolved path would fall outside
	 * the books folder or be the folder itself. Both paths are made absolute and normalized before
	 * the prefix test, so "../config" resolves to plugins/InfoBook/config.yml, fails startsWith,
	 * and yields null. The base is relative to the server's working directory.
	 */
	private static File bookFile(String name) {
		File base = new File("plugins/InfoBook/books");
		File file = new File(base, name + ".yml");
		Path basePath = base.toPath().toAbsolutePath().normalize();
		Path filePath = file.toPath().toAbsolutePath().normalize();
		if (!filePath.startsWith(basePath) || filePath.equals(basePath)) {
			return null;
		}
		return file;
	}

	/**
	 * Dispatches first on sender type, then on argument count, then on the first argument matched
	 * case-insensitively. Combinations that match no branch send nothing, and the method returns
	 * true on every path, so Bukkit never prints the command's usage text.
	 */
	@SuppressWarnings("deprecation")
	@Override
 	public boolean onCommand(CommandSender cs, Command cmd, String label, String[] args) {
		if (cs instanceof Player) {
			Player p = (Player)cs;
			// Set by any branch whose permission check fails; read once after dispatch.
			boolean noPerm = false;

			if (args.length == 0) {
				p.sendMessage(PREFIX + "Running version " + core.getDescription().getVersion());
				p.sendMessage(PREFIX + "For help type §f/infobook help");
			} else if (args.length == 1) {
				if (args[0].equalsIgnoreCase("help")) {
					if (p.hasPermission("infobook.cmd.help")) {
						p.sendMessage("");
						p.sendMessage(PREFIX + "§f§lHELP §7(player)");
						p.sendMessage("");
						p.sendMessage("§3/infobook add <name> §8- §7Add a book to the books list");
						p.sendMessage("§3/infobook delete <name> §8- §7Remove a book from the list");
						p.sendMessage("§3/infobook get <name> §8- §7Get a book from the list");
						p.sendMessage("§3/infobook give <player> <name> §8- §7Give a book to a player");
						p.sendMessage("§3/infobook reload §8- §7Reload the configuration");
						p.sendMessage("§3/infobook list §8- §7Get a list of all books");
						p.sendMessage("§3/infobook update §8- §7Update the plugin (if an update is available)");
						p.sendMessage("§3/");
					} else {
						noPerm = true;
					}
				} else if (args[0].equalsIgnoreCase("reload")) {
					if (p.hasPermission("infobook.cmd.reload")) {
						core.loadConfig();
						p.sendMessage(PREFIX + "Config reloaded.");
					} else {
						noPerm = true;
					}
				} else if (args[0].equalsIgnoreCase("update")) {
					if (p.hasPermission("infobook.cmd.update")) {
						if (core.update == true) {
							// The result is read right after construction, so the reply reflects
							// whatever the updater reports at that moment.
							Updater updater = new Updater(core, 98668, core.getThisFile(), Updater.UpdateType.DEFAULT, false);
							if (updater.getResult() == Updater.UpdateResult.SUCCESS) {
								p.sendMessage(PREFIX + "Successfully installed " + updater.getLatestName());
							} else {
								p.sendMessage(PREFIX + "Updating failed: " + updater.getResult().name());
							}
						} else {
							p.sendMessage(PREFIX + "Updating is disabled in the config!");
						}
					} else {
						noPerm = true;
					}
				} else if (args[0].equalsIgnoreCase("list")) {
					if (p.hasPermission("infobook.cmd.list")) {
						p.sendMessage(PREFIX + "InfoBooks:");

						// Starts with a reset code so each name segment is built by chained then()
						// calls with no leading separator.
						FancyMessage msg = new FancyMessage("§r");
						boolean first = true;
						// Names appear in the key order of core.books; an empty map sends only the
						// header and an empty fancy message.
						for (String str : core.books.keySet()) {
							ItemStack it = core.books.get(str);
							if (first == true) {
								first = false;
								// Each name carries its stored book as hover tooltip and runs a
								// get for that name when clicked.
								msg.then(str).itemTooltip(it).command("/ib get " + str);
							} else {
								msg.then("§7, ").then(str).itemTooltip(it).command("/ib get " + str);
							}
						}
						msg.send(p);
					} else {
						noPerm = true;
					}
				}
			
			} else if (args.length == 2) {
				if (args[0].equalsIgnoreCase("get")) {
					if (p.hasPermission("infobook.cmd.get")) {
						// Lookups lowercase the argument because the map and the files are keyed
						// by lowercase names, so "Rules" and "rules" find the same book.
						ItemStack book = core.books.get(args[1].toLowerCase());
						if (book == null) {
							p.sendMessage(PREFIX + "This book doesn't exist!");
							return true;
						}

						// Work on a copy so placeholders don't overwrite the stored book
						book = book.clone();
						if (core.placeholders == true) {
							// Assumes every stored item carries BookMeta; placeholders are
							// resolved against the requesting player.
							BookMeta bookMeta = (BookMeta) book.getItemMeta();
							List<String> pages = bookMeta.getPages();
							bookMeta.setPages(PlaceholderAPI.setPlaceholders(p, pages));
							book.setItemMeta(bookMeta);
						}

						p.getInventory().addItem(book);
						p.sendMessage(PREFIX + "The book " + args[1].toLowerCase() + " is now in your inventory.");
					} else {
						noPerm = true;
					}
				} else if (args[0].equalsIgnoreCase("add")) {
					if (p.hasPermission("infobook.cmd.add")) {
						// Reads only the main hand; an empty hand has a non-book type and is
						// rejected by the next check.
						ItemStack book = p.getInventory().getItemInMainHand();
						if (book.getType() != Material.WRITTEN_BOOK) {
							p.sendMessage(PREFIX + "The item in your hand is not a book!");
							return true;
						}

						int index = 0;
						while (core.getConfig().getString("books." + index + ".Name") != null) {
							index++;
						}

						BookMeta bm = (BookMeta)book.getItemMeta();
						String author = bm.getAuthor();
						String title = bm.getTitle();
						// Copied into a fresh list so replaceAll edits the copy rather than the
						// list held by the meta.
						List<String> pages = new ArrayList<>(bm.getPages());
						// strip the black color code from every page
						pages.replaceAll(line -> line.replace("§0", ""));

						// Validated before any file access, so a name that escapes the books
						// folder saves nothing.
						File file = bookFile(args[1].toLowerCase());
						if (file == null) {
							p.sendMessage(PREFIX + "Invalid book name!");
							return true;
						}
						// Loading first means re-adding an existing name overwrites its four keys
						// in place; for a missing file Bukkit yields an empty configuration.
						FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);
						cfg.set("Name", args[1].toLowerCase());
						cfg.set("Author", author);
						cfg.set("Title", title);
						cfg.set("Pages", pages);
						try {
							cfg.save(file);
						} catch (IOException e) {
							// On failure nothing is reloaded, so the books map keeps its previous
							// contents.
							e.printStackTrace();
							p.sendMessage(PREFIX + "The book couldn't be saved!");
							return true;
						}

						// Rereads the books from disk so the new book is in core.books for later
						// get, give and list calls.
						core.loadBooks();

						p.sendMessage(PREFIX + "Book added!");
					} else {
						noPerm = true;
					}
				} else if (args[0].equalsIgnoreCase("delete")) {
					if (p.hasPermission("infobook.cmd.delete")) {
						// Existence is checked in the map before the path, so only loaded book
						// names can reach the file deletion.
						ItemStack book = core.books.get(args[1].toLowerCase());
						if (book == null) {
							p.sendMessage(PREFIX + "This book doesn't exist!");
							return true;
						}

						String name = args[1].toLowerCase();
						File file = bookFile(name);
						if (file == null) {
							p.sendMessage(PREFIX + "This book doesn't exist!");
							return true;
						}

						// The map entry is dropped immediately so list and get stop offering the
						// book without waiting for a reload.
						core.books.remove(name);
						file.delete();

						p.sendMessage(PREFIX + "Book deleted!");
					} else {
						noPerm = true;
					}
				}
			
			} else if (args.length == 3) {
				if (args[0].equalsIgnoreCase("give")) {
					if (p.hasPermission("infobook.cmd.give")) {
						String player = args[1];
						ItemStack book = core.books.get(args[2].toLowerCase());
						if (book == null) {
							p.sendMessage(PREFIX + "This book doesn't exist!");
							return true;
						}

						// Resolved by name at call time; a null or offline result aborts before
						// the book is copied.
						Player pl = Bukkit.getPlayer(player);
						if (pl == null || !pl.isOnline()) {
							p.sendMessage(PREFIX + "This player is not online!");
							return true;
						}

						// Work on a copy so placeholders don't overwrite the stored book
						book = book.clone();
						if (core.placeholders == true) {
							BookMeta bookMeta = (BookMeta) book.getItemMeta();
							List<String> pages = bookMeta.getPages();
							// Placeholders resolve against the receiving player, not the sender.
							bookMeta.setPages(PlaceholderAPI.setPlaceholders(pl, pages));
							book.setItemMeta(bookMeta);
						}

						pl.getInventory().addItem(book);
						// Echoes the player name as typed, not the resolved player's name.
						p.sendMessage(PREFIX + "You gave the book " + args[2].toLowerCase() + " to " + player);
					} else {
						noPerm = true;
					}
				}
			}
			
			if (noPerm) {
				p.sendMessage(PREFIX + "§cYou don't have permission to use this command.");
			}
		} else {
			// Non-player senders, such as the console, get the same flag-based permission
			// handling.
			boolean noPerm = false;

			if (args.length == 0) {
				cs.sendMessage(PREFIX + "Running version " + core.getDescription().getVersion());
				cs.sendMessage(PREFIX + "For help type §f/infobook help");
			} else if (args.length == 1) {
				if (args[0].equalsIgnoreCase("help")) {
					if (cs.hasPermission("infobook.cmd.help")) {
						cs.sendMessage("");
						// The header shows the sender's name in lowercase instead of "player"; add
						// and get are left out of this help list.
						cs.sendMessage(PREFIX + "§f§lHELP §7(" + cs.getName().toLowerCase() + ")");
						cs.sendMessage("");
						cs.sendMessage("§3/infobook delete <name> §8- §7Remove a book from the list");
						cs.sendMessage("§3/infobook give <player> <name> §8- §7Give a book to a player");
						cs.sendMessage("§3/infobook reload §8- §7Reload the configuration");
						cs.sendMessage("§3/infobook list §8- §7Get a list of all books");
						cs.sendMessage("§3/infobook update §8- §7Update the plugin (if an update is available)");
						cs.sendMessage("");
					} else {
						noPerm = true;
					}
				} else if (args[0].equalsIgnoreCase("reload")) {
					if (cs.hasPermission("infobook.cmd.reload")) {
						core.loadConfig();
						cs.sendMessage(PREFIX + "Config reloaded.");
					} else {
						noPerm = true;
					}
				} else if (args[0].equalsIgnoreCase("update")) {
					if (cs.hasPermission("infobook.cmd.update")) {
						if (core.update == true) {
							Updater updater = new Updater(core, 98668, core.getThisFile(), Updater.UpdateType.DEFAULT, false);
							if (updater.getResult() == Updater.UpdateResult.SUCCESS) {
								cs.sendMessage(PREFIX + "Successfully installed " + updater.getLatestName());
							} else {
								cs.sendMessage(PREFIX + "Updating failed: " + updater.getResult().name());
							}
						} else {
							cs.sendMessage(PREFIX + "Updating is disabled in the config!");
						}
					} else {
						noPerm = true;
					}
				} else if (args[0].equalsIgnoreCase("list")) {
					if (cs.hasPermission("infobook.cmd.list")) {
						cs.sendMessage(PREFIX + "InfoBooks:");

						// Builds plain colored text without tooltips or click actions, separated
						// the same way as the fancy list.
						StringBuilder sb = new StringBuilder();
						boolean first = true;
						for (String str : core.books.keySet()) {
							if (first == true) {
								first = false;
								sb.append("§7" + str);
							} else {
								sb.append("§8, §7" + str);
							}
						}
						cs.sendMessage(sb.toString());
					} else {
						noPerm = true;
					}
				}
			
			} else if (args.length == 2) {
				// Mirrors the player delete path: map check, path check, then map removal and file
				// deletion.
				if (args[0].equalsIgnoreCase("delete")) {
					if (cs.hasPermission("infobook.cmd.delete")) {
						ItemStack book = core.books.get(args[1].toLowerCase());
						if (book == null) {
							cs.sendMessage(PREFIX + "This book doesn't exist!");
							return true;
						}

						String name = args[1].toLowerCase();
						File file = bookFile(name);
						if (file == null) {
							cs.sendMessage(PREFIX + "This book doesn't exist!");
							return true;
						}

						core.books.remove(name);
						file.delete();

						cs.sendMessage(PREFIX + "Book deleted!");
					} else {
						noPerm = true;
					}
				}
			
			} else if (args.length == 3) {
				// Mirrors the player give path, with placeholders resolved against the target
				// player.
				if (args[0].equalsIgnoreCase("give")) {
					if (cs.hasPermission("infobook.cmd.give")) {
						String player = args[1];
						ItemStack book = core.books.get(args[2].toLowerCase());
						if (book == null) {
							cs.sendMessage(PREFIX + "This book doesn't exist!");
							return true;
						}

						Player pl = Bukkit.getPlayer(player);
						if (pl == null || !pl.isOnline()) {
							cs.sendMessage(PREFIX + "This player is not online!");
							return true;
						}

						// Work on a copy so placeholders don't overwrite the stored book
						book = book.clone();
						if (core.placeholders == true) {
							BookMeta bookMeta = (BookMeta) book.getItemMeta();
							List<String> pages = bookMeta.getPages();
							bookMeta.setPages(PlaceholderAPI.setPlaceholders(pl, pages));
							book.setItemMeta(bookMeta);
						}

						pl.getInventory().addItem(book);
						cs.sendMessage(PREFIX + "You gave the book " + args[2].toLowerCase() + " to " + player);
					} else {
						noPerm = true;
					}
				}
			}
			
			// At most one permission message is sent, since only one subcommand branch runs per
			// call.
			if (noPerm) {
				cs.sendMessage(PREFIX + "§cYou don't have permission to use this command.");
			}
		}
		return true;
 	}
}
