/*
 * Handles the /infobook command, using the books folder under plugins/InfoBook and Core's
 * in-memory books map. Each call branches first on whether the sender is a player, then on the
 * argument count, then on the first argument. A failed permission check only sets a flag, and one
 * message is sent at the end. Adding saves the held written book as a yml file and then calls
 * core.loadBooks so the map matches the disk. Get and give hand out clones whose pages have
 * placeholders filled when core.placeholders is set.
 */
package at.lorberix.infobook.commands;

import at.lorberix.infobook.Core;
import at.lorberix.infobook.Updater;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;
import mkremins.fanciful.FancyMessage;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;

public class InfoBookCommand implements CommandExecutor {

	/**
	 * Shared plugin instance; books, placeholders and update are read straight from it on every
	 * call, so a reload or loadBooks takes effect on the next command.
	 */
	private Core core;

	public InfoBookCommand(Core core) {
		this.core = core;
	}

	/**
	 * Starts each reply with a blue bold plugin tag, a dark grey dash, then grey text.
	 */
	public static final String PREFIX = "§9" + ChatColor.BOLD + "InfoBook §8- §7";

	/**
	 * Guards add and delete against book names that would resolve to a file outside the books
	 * folder.
	 */
	private static boolean isInsideBooksFolder(File file) {
		try {
			File base = new File("plugins/InfoBook/books").getCanonicalFile();
			// Canonical paths resolve ".." segments, and Path.startsWith compares whole name
			// elements. For the name "../config", the file books/../config.yml resolves to
			// plugins/InfoBook/config.yml, which is not under books, so the result is false.
			return file.getCanonicalFile().toPath().startsWith(base.toPath());
		} catch (IOException e) {
			// If a path can't be resolved, it counts as outside, so add refuses the name and
			// delete leaves the file alone.
			return false;
		}
	}

	@Override
	public boolean onCommand(CommandSender cs, Command cmd, String label, String[] args) {
		// Set by any branch whose permission check fails; it is reported once after all branching.
		boolean noPerm = false;
		// Players get the full set of subcommands; any other sender reaches the else branch below,
		// which has no add or get because those need a hand or an inventory.
		if (cs instanceof Player) {
			Player p = (Player) cs;
			if (args.length == 0) {
				p.sendMessage(PREFIX + "Running version " + core.getDescription().getVersion());
				p.sendMessage(PREFIX + "For help type §f/infobook help");
			} else if (args.length == 1) {
				if (args[0].equalsIgnoreCase("help")) {
					if (p.hasPermission("infobook.cmd.help")) {
						p.sendMessage("");
						p.sendMessage(PREFIX + "§f" + ChatColor.BOLD + "HELP §7(player)");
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
						if (core.update) {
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
						cs.sendMessage(PREFIX + "InfoBooks:");
						FancyMessage msg = new FancyMessage("§r");
						boolean first = true;
						// Names appear in the map's iteration order, and the first flag puts a
						// separator only between names, so books a and b give "a, b".
						for (String str : core.books.keySet()) {
							ItemStack it = core.books.get(str);
							if (first) {
								// Each name shows the book as a hover tooltip, and clicking it
								// runs /ib get with that name.
								msg.then(str).itemTooltip(it).command("/ib get " + str);
							} else {
								msg.then("§7, ").then(str).itemTooltip(it).command("/ib get " + str);
							}
							first = false;
						}
						msg.send(p);
					} else {
						noPerm = true;
					}
				}
			} else if (args.length == 2) {
				if (args[0].equalsIgnoreCase("get")) {
					if (p.hasPermission("infobook.cmd.get")) {
						// The argument is lowercased before lookup, so only keys stored in
						// lowercase can match; add always stores its Name in lowercase.
						ItemStack book = core.books.get(args[1].toLowerCase());
						if (book == null) {
							p.sendMessage(PREFIX + "This book doesn't exist!");
							return true;
						}
						// Work on a copy so placeholders don't overwrite the stored book
						book = book.clone();
						if (core.placeholders) {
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
						// An empty hand gives an item that is not WRITTEN_BOOK, so it takes the
						// "not a book" reply.
						ItemStack book = p.getInventory().getItemInMainHand();
						if (book.getType() == Material.WRITTEN_BOOK) {
							int i = 0;
							while (core.getConfig().getString("books." + i + ".Name") != null) {
								i++;
							}
							BookMeta bm = (BookMeta) book.getItemMeta();
							String author = bm.getAuthor();
							String title = bm.getTitle();
							List<String> pages = new ArrayList<>(bm.getPages());
							// Every "§0" code is removed from each page before the pages are
							// saved.
							pages.replaceAll(line -> line.replace("§0", ""));
							// The lowercased name becomes the file name, so "/infobook add Rules"
							// writes books/rules.yml and stores Name "rules".
							File file = new File("plugins/InfoBook/books", args[1].toLowerCase() + ".yml");
							if (!isInsideBooksFolder(file)) {
								p.sendMessage(PREFIX + "Invalid book name!");
								return true;
							}
							// Loading an existing file keeps its other keys and overwrites only
							// the four set below, so adding under a taken name replaces that book.
							FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);
							cfg.set("Name", args[1].toLowerCase());
							cfg.set("Author", author);
							cfg.set("Title", title);
							cfg.set("Pages", pages);
							try {
								cfg.save(file);
							} catch (IOException e) {
								e.printStackTrace();
								p.sendMessage(PREFIX + "The book couldn't be saved!");
								return true;
							}
							// Reloading all files is what puts the new book into core.books, with
							// its colour codes translated by Core.loadBook.
							core.loadBooks();
							p.sendMessage(PREFIX + "Book added!");
						} else {
							p.sendMessage(PREFIX + "The item in your hand is not a book!");
						}
					} else {
						noPerm = true;
					}
				} else if (args[0].equalsIgnoreCase("delete")) {
					if (p.hasPermission("infobook.cmd.delete")) {
						ItemStack book = core.books.get(args[1].toLowerCase());
						if (book == null) {
							p.sendMessage(PREFIX + "This book doesn't exist!");
							return true;
						}
						// The map entry is removed before the file check. If the check fails, the
						// file stays on disk and the book returns on the next loadBooks.
						core.books.remove(args[1].toLowerCase());
						String name = args[1].toLowerCase();
						File bookFile = new File("plugins/InfoBook/books", name + ".yml");
						if (isInsideBooksFolder(bookFile)) {
							bookFile.delete();
						}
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
						// Only online players are found by name; a null or offline result ends the
						// command with a reply.
						Player pl = Bukkit.getPlayer(player);
						if (pl == null || !pl.isOnline()) {
							p.sendMessage(PREFIX + "This player is not online!");
							return true;
						}
						// Work on a copy so placeholders don't overwrite the stored book
						book = book.clone();
						if (core.placeholders) {
							BookMeta bookMeta = (BookMeta) book.getItemMeta();
							List<String> pages = bookMeta.getPages();
							// Placeholders are resolved for the receiving player pl, as in the
							// console give branch.
							bookMeta.setPages(PlaceholderAPI.setPlaceholders(pl, pages));
							book.setItemMeta(bookMeta);
						}
						pl.getInventory().addItem(book);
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
			// Non-player senders, such as the console, go through this branch.
			if (args.length == 0) {
				cs.sendMessage(PREFIX + "Running version " + core.getDescription().getVersion());
				cs.sendMessage(PREFIX + "For help type §f/infobook help");
			} else if (args.length == 1) {
				if (args[0].equalsIgnoreCase("help")) {
					if (cs.hasPermission("infobook.cmd.help")) {
						cs.sendMessage("");
						// The header shows the sender's own name in lowercase instead of "player".
						cs.sendMessage(PREFIX + "§f" + ChatColor.BOLD + "HELP §7(" + cs.getName().toLowerCase() + ")");
						cs.sendMessage("");
						// Only delete, give, reload, list and update are listed, matching the
						// subcommands handled for non-players.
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
						if (core.update) {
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
						// Plain coloured text is built here instead of clickable parts; an empty
						// books map sends an empty line.
						StringBuilder sb = new StringBuilder();
						boolean first = true;
						for (String str : core.books.keySet()) {
							if (first) {
								sb.append("§7" + str);
							} else {
								sb.append("§8, §7" + str);
							}
							first = false;
						}
						cs.sendMessage(sb.toString());
					} else {
						noPerm = true;
					}
				}
			} else if (args.length == 2) {
				if (args[0].equalsIgnoreCase("delete")) {
					if (cs.hasPermission("infobook.cmd.delete")) {
						ItemStack book = core.books.get(args[1].toLowerCase());
						if (book == null) {
							cs.sendMessage(PREFIX + "This book doesn't exist!");
							return true;
						}
						core.books.remove(args[1].toLowerCase());
						String name = args[1].toLowerCase();
						File bookFile = new File("plugins/InfoBook/books", name + ".yml");
						if (isInsideBooksFolder(bookFile)) {
							bookFile.delete();
						}
						cs.sendMessage(PREFIX + "Book deleted!");
					} else {
						noPerm = true;
					}
				}
			} else if (args.length == 3) {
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
						if (core.placeholders) {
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
			if (noPerm) {
				cs.sendMessage(PREFIX + "§cYou don't have permission to use this command.");
			}
		}
		// True is returned on every path, including unknown subcommands and wrong argument counts,
		// which send no reply at all.
		return true;
	}
}
