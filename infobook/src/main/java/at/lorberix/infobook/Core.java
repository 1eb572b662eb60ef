package at.lorberix.infobook;

import at.lorberix.infobook.commands.InfoBookCommand;
import at.lorberix.infobook.listener.PlayerDropItem;
import at.lorberix.infobook.listener.PlayerJoin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bukkit plugin entry point; holds the loaded books and config values that the command and join
 * listener read directly.
 */
public class Core extends JavaPlugin {

	//Config Values
	public boolean placeholders = false;
	/**
	 * Keyed by each book file's Name value; a linked map keeps load order, which is the order
	 * /infobook list prints. A later file with the same Name replaces the earlier one.
	 */
	public Map<String, ItemStack> books = Maps.newLinkedHashMap();
	public List<String> firstJoin = Lists.newLinkedList();
	public List<String> dropBlock = Lists.newLinkedList();
	public List<String> alwaysgive = Lists.newLinkedList();
	public boolean perBookPermissions = false;
	public boolean update = true;
	
	public Updater updater;
	
	/**
	 * Gets the internal file of the plugin as a File object
	 * 
	 * @return The plugin's file
	 */
	public File getThisFile() {
		return this.getFile();
	}
	
	/**
	 * Loads or reloads all books
	 */
	public void loadBooks() {
		// Cleared first so a reload drops books whose files were deleted; callers see an empty map
		// until the loop below finishes.
		books.clear();
		File folder = new File("plugins/InfoBook/books");
		folder.mkdirs();
		
		// listFiles returns null when the path is not a readable directory, which would otherwise
		// throw below.
		if (folder.listFiles() == null) {
			return;
		}
		
		// Defaults are copied only when the folder is completely empty, so deleting one default
		// book keeps it gone as long as any other file remains.
		if (folder.listFiles().length == 0) {
			//Load default books
			loadResource(this, "commands.yml");
			loadResource(this, "credits.yml");
			loadResource(this, "owner-information.yml");
			loadResource(this, "welcome.yml");
		}
		
		// The folder is listed again so the just-copied defaults are loaded in this same pass.
		for (File file : folder.listFiles()) {
			if (!file.getName().endsWith(".yml")) {
				System.out.println("[InfoBook] Skipping file: " + file.getName() + " because it's not a .yml file!");
			} else {
				loadBook(file);
			}
		}
	}
	
	/**
	 * Copies the given file from the jar into the plugin's directory
	 * 
	 * @param plugin The plugin who's file and data folder to work on
	 * @param resource The resource to copy
	 * @return The copied file
	 */
	private File loadResource(Plugin plugin, String resource) {
		File folder = new File("plugins/InfoBook/books");
		if (!folder.exists()) {
			folder.mkdirs();
		}
		File resourceFile = new File(folder, resource);
		try {
			// Existing files are never overwritten, so edits to a default book survive restarts.
			if (!resourceFile.exists()) {
				resourceFile.createNewFile();
				try (InputStream in = plugin.getResource(resource); OutputStream out = new FileOutputStream(resourceFile)) {
					ByteStreams.copy(in, out);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resourceFile;
	}
	
	/**
	 * Loads and adds the given file as book
	 * 
	 * @param file The file to load the book from
	 */
	public void loadBook(File file) {
		// Name, Author and Title are expected in every file; a missing Author or Title is read as
		// empty. A missing Name stores the book under a null key.
		FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);
		String bookName = cfg.getString("Name");
		String author = ChatColor.translateAlternateColorCodes('&', cfg.getString("Author", ""));
		String title = ChatColor.translateAlternateColorCodes('&', cfg.getString("Title", ""));
		List<String> pages = cfg.getStringList("Pages");
		List<String> newPages = Lists.newLinkedList();
		for (String page : pages) {
			// Turns '&' colour codes into section-sign codes, so "&aHi" becomes a green "Hi".
			newPages.add(ChatColor.translateAlternateColorCodes('&', page));
		}
		
		ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
		BookMeta bookMeta = (BookMeta) book.getItemMeta();
		bookMeta.setAuthor(author);
		bookMeta.setTitle(title);
		// The display name is what getName and the drop listener recognise the book by.
		bookMeta.setDisplayName(title);
		bookMeta.setPages(newPages);
		book.setItemMeta(bookMeta);
		books.put(bookName, book);
	}
	
	@Override
	public void onEnable() {
		getServer().getPluginManager().registerEvents(new PlayerJoin(this), this);
		getServer().getPluginManager().registerEvents(new PlayerDropItem(this), this);
		getCommand("infobook").setExecutor(new InfoBookCommand(this));
		loadBooks();
		// Books are loaded before this check, but placeholders are applied only when a book is
		// handed out, so the order does not matter for loading.
		if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null && Bukkit.getPluginManager().getPlugin("PlaceholderAPI").isEnabled()) {
			System.out.println("[InfoBook] Found PlaceholderAPI! Enabling placeholder support.");
			placeholders = true;
		} else {
			System.out.println("[InfoBook] Couldn't find PlaceholderAPI. Disabling placeholder support.");
		}
		// Reads the update field, among the others, before the update check below uses it.
		loadConfig();
		
		if (update) {
			// The lookup runs off the main thread so a slow network response does not stall the
			// server tick.
			Bukkit.getScheduler().runTaskAsynchronously(this, new Runnable() {
				@Override
				public void run() {
					System.out.println("[InfoBook] Checking for new updates ...");
					updater = new Updater(Core.this, 98668, getFile(), Updater.UpdateType.NO_DOWNLOAD, false);
					if (updater.getResult() == Updater.UpdateResult.UPDATE_AVAILABLE) {
						// A reported update whose name, minus the "InfoBook v" prefix, equals the
						// running version is treated as no update, e.g. "InfoBook v1.2" against
						// version "1.2".
						if (updater.getLatestName().replace("InfoBook v", "").equals(getDescription().getVersion())) {
							System.out.println("[InfoBook] There are no new updates available.");
						} else {
							System.out.println("[InfoBook] There is an new update available: " + updater.getLatestName() + " for " + updater.getLatestGameVersion());
						}
					} else {
						System.out.println("[InfoBook] There are no new updates available.");
					}
				}
			});
		}
	}

	/**
	 * Gets the name key of the book generated on startup
	 * 
	 * @param book The book to get the name from
	 * @return The config file name of the book
	 */
	public String getName(ItemStack book) {
		for (Map.Entry<String, ItemStack> entry : books.entrySet()) {
			if (entry.getValue().getItemMeta().getDisplayName().equals(book.getItemMeta().getDisplayName())) {
				return entry.getKey();
			}
		}
		return "ERROR";
	}

	/**
	 * Loads the values from the config
	 */
	public void loadConfig() {
		// The server reads config.yml once; reloading it here lets /infobook reload see edits.
		reloadConfig();
		// copyDefaults fills keys missing from config.yml with the bundled defaults before the
		// values below are read.
		getConfig().options().copyDefaults(true);
		saveDefaultConfig();

		firstJoin = getConfig().getStringList("first-join");
		// The "permissions" list is stored in dropBlock.
		dropBlock = getConfig().getStringList("permissions");
		perBookPermissions = getConfig().getBoolean("per-book-permissions");
		alwaysgive = getConfig().getStringList("always-give");
		update = getConfig().getBoolean("update");
	}
}
