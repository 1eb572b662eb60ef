/*
 * Integration tests that copy the built plugin jar into a fresh server folder, start the test
 * server from stubs.dir as a separate java process, and drive it through Console by typing console
 * lines and waiting for printed text. Each test gets its own folder under servers.dir, which fresh
 * wipes and recreates, and its own free port for the update check. The update tests also start the
 * files API in that same folder, after writing version-named jar files into it. The other tests
 * point the server at a port where nothing listens. A test fails when an awaited line doesn't
 * appear within Console's 20-second wait per line, or when a file or printed inventory doesn't
 * match.
 */
package at.lorberix.infobook;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Starts the built plugin on the stand-in server, as a server owner does, and uses its console. */
class InfoBookIT {

	/**
	 * The folder of the built stub jars comes from a system property, so a run without stubs.dir
	 * fails as soon as this class is initialised.
	 */
	private static final File STUBS = new File(System.getProperty("stubs.dir"));

	private static File fresh(String name) throws IOException {
		File folder = new File(System.getProperty("servers.dir"), name);
		if (folder.exists()) {
			try (Stream<Path> files = Files.walk(folder.toPath())) {
				// Reverse path order lists each child before its parent, so every folder is
				// already empty when File.delete reaches it; a failed delete is ignored.
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		// Recreates the plugin's data folder, so a test can write config.yml or books before the
		// server starts.
		new File(folder, "plugins/InfoBook").mkdirs();
		return folder;
	}

	private static int freePort() throws IOException {
		// Binding port 0 lets the system pick an unused port, which is released at once for the
		// files API or the update check to use.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** The update check asks the files API at the port, which nothing serves unless a test starts it. */
	private static Console start(File folder, boolean placeholderApi, int filesApiPort) throws Exception {
		// Files.copy without options fails if the target exists; fresh has emptied the folder, so
		// this copy can succeed.
		Files.copy(Path.of(System.getProperty("plugin.jar")), folder.toPath().resolve("plugins/InfoBook.jar"));
		if (placeholderApi) {
			Files.copy(new File(STUBS, "PlaceholderAPI.jar").toPath(), folder.toPath().resolve("plugins/PlaceholderAPI.jar"));
		}
		// The property points Updater's host at the local port. start returns only after the
		// server prints "Done!", which it does once the plugins are loaded.
		Console server = new Console(folder, "java", "-Dinfobook.updater.host=http://127.0.0.1:" + filesApiPort,
				"-jar", new File(STUBS, "server.jar").getAbsolutePath());
		server.await("Done!");
		return server;
	}

	private static Console filesApi(File folder, int port) throws Exception {
		// Runs the files API class from server.jar with the port, "." (the test folder, since
		// Console starts it there) and 1.21, the game version the update message later shows. It
		// is awaited so that it is listening before the server's check.
		Console api = new Console(folder, "java", "-cp", new File(STUBS, "server.jar").getAbsolutePath(), "servermods.FilesApi", "" + port, ".", "1.21");
		api.await("Files API on");
		return api;
	}

	@Test
	void consoleCommandsOnFirstStart() throws Exception {
		File folder = fresh("console");
		// A free port with no files API behind it means the startup update check cannot reach a
		// server.
		try (Console server = start(folder, false, freePort())) {
			// On a first start the plugin writes these four default books and config.yml.
			for (String book : new String[] {"commands", "credits", "owner-information", "welcome"}) {
				assertTrue(new File(folder, "plugins/InfoBook/books/" + book + ".yml").isFile(), book);
			}
			assertTrue(new File(folder, "plugins/InfoBook/config.yml").isFile());
			server.send("infobook").await("Running version 1.0");
			server.send("ib help").await("HELP (console)");
			String list = server.send("infobook list").await("welcome");
			// The console's list shows plain book names, without the click suffix that a player's
			// list carries.
			assertTrue(list.contains("commands") && !list.contains("[click"), list);
			server.send("infobook give Bob welcome").await("This player is not online!");
			server.send("infobook delete nope").await("This book doesn't exist!");
			server.send("infobook delete credits").await("Book deleted!");
			assertFalse(new File(folder, "plugins/InfoBook/books/credits.yml").exists());
		}
	}

	@Test
	void playerCommands() throws Exception {
		File folder = fresh("player");
		try (Console server = start(folder, false, freePort())) {
			// Alice is an op and so holds every permission; Bob holds none.
			server.send("op Alice").send("join Alice").send("join Bob");
			server.send("as Bob infobook list").await("[Bob] InfoBook - You don't have permission");
			server.send("as Alice ib help").await("HELP (player)");
			server.send("as Alice infobook list").await("credits [tooltip: Credits] [click: /ib get credits]");
			server.send("as Alice infobook get credits").await("The book credits is now in your inventory.");
			server.send("as Alice infobook get nope").await("This book doesn't exist!");
			server.send("as Alice infobook give Bob commands").await("You gave the book commands to Bob");
			server.send("as Alice infobook give Carl commands").await("This player is not online!");
			// await stops at the first matching line, so the text holds Alice's whole inventory
			// (sent first) and Bob's up to slot 1.
			String inventories = server.send("inv Alice").send("inv Bob").await("slot 1: Commands by InfoBook");
			assertTrue(inventories.contains("slot 0: Welcome by InfoBook: Welcome, %player_name%!"), inventories);
			assertTrue(inventories.contains("slot 1: Credits by InfoBook"), inventories);

			// Empties slot 0, the main hand, so the next add finds no book in hand.
			server.send("drop Alice 0").await("Alice dropped the item in slot 0");
			server.send("as Alice infobook add story").await("The item in your hand is not a book!");
			server.send("write Alice My Story | Once upon &aa time | The end").await("holds the book");
			// A name with path parts is refused; the next check shows that config.yml was not
			// overwritten.
			server.send("as Alice infobook add ../config").await("Invalid book name!");
			assertTrue(Files.readString(folder.toPath().resolve("plugins/InfoBook/config.yml")).contains("first-join"));
			server.send("as Alice infobook add Story").await("Book added!");
			assertTrue(Files.readString(folder.toPath().resolve("plugins/InfoBook/books/story.yml")).contains("Once upon &aa time"));
			// Slots 0 and 1 are taken, so the book lands in slot 2. "&a" becomes a colour code
			// that the console print strips, leaving "Once upon a time".
			server.send("as Alice infobook get story").send("inv Alice").await("slot 2: My Story by Alice: Once upon a time | The end");
			server.send("as Alice infobook delete story").await("Book deleted!");
			server.send("as Alice infobook get story").await("This book doesn't exist!");
			server.send("as Alice infobook reload").await("Config reloaded.");
		}
	}

	@Test
	void joiningGivesBooksByTheConfig() throws Exception {
		File folder = fresh("join");
		Files.writeString(folder.toPath().resolve("plugins/InfoBook/config.yml"),
				"first-join: [Welcome]\nalways-give: [credits]\nper-book-permissions: true\n");
		// A book file without an Author still loads, and so do the config and the books after it.
		new File(folder, "plugins/InfoBook/books").mkdirs();
		Files.writeString(folder.toPath().resolve("plugins/InfoBook/books/welcome.yml"), "Name: welcome\nTitle: Welcome\nPages: [Hi]\n");
		Files.writeString(folder.toPath().resolve("plugins/InfoBook/books/credits.yml"), "Name: credits\nAuthor: Ann\nTitle: Credits\nPages: [Thanks]\n");
		try (Console server = start(folder, false, freePort())) {
			// Bob joins once; Alice joins, quits and joins again, so her second join is not her
			// first.
			server.send("op Alice").send("join Alice").send("join Bob").send("quit Alice").send("join Alice");
			String inventories = server.send("inv Bob").send("inv Alice").await("slot 1: Credits");
			assertTrue(inventories.contains("slot 0: Welcome"), inventories);
			// Splitting on "slot " gives one more piece than there are matches, so 2 means exactly
			// two slot lines: Alice's slots 0 and 1, and none for Bob.
			assertEquals(2, inventories.split("slot ").length - 1, inventories);
		}
	}

	@Test
	void protectedBookCannotBeDroppedWithoutPermission() throws Exception {
		try (Console server = start(fresh("drop"), false, freePort())) {
			// Slot 0 holds the book Bob got on joining, slot 1 the credits just given. Only the
			// drop from slot 0 is cancelled, and only until Bob is op.
			server.send("join Bob").send("infobook give Bob credits");
			server.send("drop Bob 0").await("The drop was cancelled; the item stays in slot 0");
			server.send("drop Bob 1").await("Bob dropped the item in slot 1");
			server.send("op Bob").send("drop Bob 0").await("Bob dropped the item in slot 0");
		}
	}

	@Test
	void placeholdersAreFilledInForTheReceiver() throws Exception {
		File folder = fresh("placeholders");
		try (Console server = start(folder, true, freePort())) {
			server.send("op Alice").send("join Alice").send("join Bob");
			// Each player also holds the welcome book from joining, so Bob ends with two copies.
			server.send("as Alice infobook give Bob welcome").send("infobook give Alice welcome");
			String inventories = server.send("inv Bob").send("inv Alice").await("slot 1: Welcome by InfoBook: Welcome, Alice!");
			// Both of Bob's copies read "Welcome, Bob!", though Alice gave one, so the receiver's
			// name fills the placeholder. The book file keeps the raw placeholder.
			assertEquals(2, inventories.split("Welcome, Bob!").length - 1, inventories);
			assertTrue(Files.readString(folder.toPath().resolve("plugins/InfoBook/books/welcome.yml")).contains("%player_name%"));
		}
	}

	@Test
	void updateIsFoundAndDownloaded() throws Exception {
		File folder = fresh("update");
		int port = freePort();
		// The files API reads these jars. v1.10 must beat v1.9, which holds only with numeric part
		// comparison (10 > 9), not a string compare.
		Files.writeString(folder.toPath().resolve("InfoBook v1.0.jar"), "running");
		Files.writeString(folder.toPath().resolve("InfoBook v1.10.jar"), "newer");
		Files.writeString(folder.toPath().resolve("InfoBook v1.9.jar"), "older");
		// Resources close in reverse order: the server first, then the files API.
		try (Console api = filesApi(folder, port); Console server = start(folder, false, port)) {
			server.await("There is an new update available: InfoBook v1.10 for 1.21");
			server.send("op Alice").send("join Alice").await("[Alice] InfoBook - There is a new update available");
			server.send("infobook update").await("Successfully installed InfoBook v1.10");
			// Updater writes into update/ beside the plugin jar; the check confirms the bytes came
			// from the v1.10 file.
			assertArrayEquals("newer".getBytes(), Files.readAllBytes(folder.toPath().resolve("plugins/update/InfoBook.jar")));
		}
	}

	@Test
	void updateFailsWithoutNewerReleaseOrServerAndWhenDisabled() throws Exception {
		File folder = fresh("no-update");
		int port = freePort();
		Files.writeString(folder.toPath().resolve("InfoBook v1.0.jar"), "running");
		try (Console server = start(folder, false, port)) {
			// The API lives only inside this try. The first update sees nothing newer than 1.0 and
			// gets NO_UPDATE; the second finds nothing listening and gets FAIL_SERVER.
			try (Console api = filesApi(folder, port)) {
				server.send("infobook update").await("Updating failed: NO_UPDATE");
			}
			server.send("infobook update").await("Updating failed: FAIL_SERVER");
			// The new setting takes effect only after the reload sent next.
			Files.writeString(folder.toPath().resolve("plugins/InfoBook/config.yml"), "update: false\n");
			server.send("infobook reload").send("infobook update").await("Updating is disabled in the config!");
		}
	}
}
