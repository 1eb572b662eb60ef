package at.lorberix.infobook;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bukkit.plugin.Plugin;

/**
 * Asks the BukkitDev server-mods files API for the project's newest file and, with
 * UpdateType.DEFAULT, downloads a newer one into the update folder beside the plugin's jar. The
 * check is over when the constructor returns. The API's address is the system property
 * infobook.updater.host.
 */
public class Updater {

	/**
	 * DEFAULT goes on to download a newer file; NO_DOWNLOAD stops once a newer file is known.
	 */
	public enum UpdateType {
		DEFAULT, NO_DOWNLOAD
	}

	/**
	 * SUCCESS is set only after a download, UPDATE_AVAILABLE only under NO_DOWNLOAD. latestName
	 * and latestGameVersion stay null on FAIL_SERVER and FAIL_NO_FILES.
	 */
	public enum UpdateResult {
		SUCCESS, NO_UPDATE, UPDATE_AVAILABLE, FAIL_SERVER, FAIL_NO_FILES, FAIL_DOWNLOAD
	}

	private UpdateResult result;
	private String latestName;
	private String latestGameVersion;

	/**
	 * Blocks until the request, and any download, have finished. It is called from the async
	 * startup task and directly from the update command.
	 */
	public Updater(Plugin plugin, int projectId, File pluginFile, UpdateType type, boolean announce) {
		String host = System.getProperty("infobook.updater.host", "https://servermods.forgesvc.net");
		String downloadUrl;
		// The files come oldest first, so the newest is the last; its name ends in " v<version>".
		try (Reader reader = new InputStreamReader(open(host + "/servermods/files?projectIds=" + projectId), StandardCharsets.UTF_8)) {
			JsonArray files = JsonParser.parseReader(reader).getAsJsonArray();
			if (files.isEmpty()) {
				result = UpdateResult.FAIL_NO_FILES;
				return;
			}
			JsonObject latest = files.get(files.size() - 1).getAsJsonObject();
			latestName = latest.get("name").getAsString();
			latestGameVersion = latest.get("gameVersion").getAsString();
			downloadUrl = latest.get("downloadUrl").getAsString();
			// "InfoBook v1.10" has " v" at index 8, so the version starts at 10 and reads "1.10".
			// A name without " v" starts at index 1, and a failed parse ends in FAIL_SERVER.
			if (!isNewer(latestName.substring(latestName.lastIndexOf(" v") + 2), plugin.getDescription().getVersion())) {
				result = UpdateResult.NO_UPDATE;
				return;
			}
		} catch (IOException | RuntimeException e) {
			// Not reached, or an answer that is not the expected list.
			result = UpdateResult.FAIL_SERVER;
			return;
		}
		if (type == UpdateType.NO_DOWNLOAD) {
			result = UpdateResult.UPDATE_AVAILABLE;
			return;
		}
		// The running jar's file name is reused inside an "update" folder beside it, e.g.
		// plugins/update/InfoBook.jar.
		File target = new File(pluginFile.getParentFile(), "update/" + pluginFile.getName());
		target.getParentFile().mkdirs();
		try (InputStream in = open(downloadUrl)) {
			// REPLACE_EXISTING lets a repeated /infobook update overwrite an earlier download.
			Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			result = UpdateResult.SUCCESS;
		} catch (IOException e) {
			result = UpdateResult.FAIL_DOWNLOAD;
		}
		if (announce) {
			System.out.println("[InfoBook] Downloading " + latestName + ": " + result);
		}
	}

	private static InputStream open(String url) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		connection.addRequestProperty("User-Agent", "InfoBook Updater");
		return connection.getInputStream();
	}

	/**
	 * Compares the versions part by part as numbers, a missing part counting as 0, so "1.10" is
	 * newer than "1.9".
	 */
	private static boolean isNewer(String latest, String current) {
		String[] latestParts = latest.split("\\.");
		String[] currentParts = current.split("\\.");
		// Each part goes through Integer.parseInt, so a part such as "0-beta" throws; the
		// constructor turns that into FAIL_SERVER. "1.0" against "1" runs to the end as equal.
		for (int i = 0; i < Math.max(latestParts.length, currentParts.length); i++) {
			int latestPart = i < latestParts.length ? Integer.parseInt(latestParts[i]) : 0;
			int currentPart = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
			if (latestPart != currentPart) {
				return latestPart > currentPart;
			}
		}
		// Equal versions are not newer, so the running release reports NO_UPDATE.
		return false;
	}

	public UpdateResult getResult() {
		return result;
	}

	public String getLatestName() {
		return latestName;
	}

	public String getLatestGameVersion() {
		return latestGameVersion;
	}
}
