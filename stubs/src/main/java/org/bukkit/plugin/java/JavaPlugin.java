/*
 * Stand-in for Bukkit's JavaPlugin: a plugin's jar, data folder (plugins/<name>), config.yml and
 * commands.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

	private PluginDescriptionFile description;
	private File file;
	private File dataFolder;
	private FileConfiguration config;
	private boolean enabled;

	public void init(PluginDescriptionFile description, File file) {
		this.description = description;
		this.file = file;
		this.dataFolder = new File(file.getParentFile(), description.getName());
	}

	public void onEnable() {
	}

	/**
	 * Disabling only clears the flag here; Bukkit's JavaPlugin also calls onDisable when a plugin
	 * is disabled.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (enabled) {
			onEnable();
		}
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public PluginDescriptionFile getDescription() {
		return description;
	}

	protected File getFile() {
		return file;
	}

	public Server getServer() {
		return Bukkit.getServer();
	}

	public PluginCommand getCommand(String name) {
		return getServer().getPluginManager().getCommand(name);
	}

	/** Opens an entry of the given jar, or answers null when it has none. */
	public static InputStream getResource(File jar, String name) {
		try {
			return new URL("jar:" + jar.toURI() + "!/" + name).openStream();
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public InputStream getResource(String name) {
		return getResource(file, name);
	}

	/** Read once, from the data folder's config.yml, with the jar's config.yml as defaults. */
	public FileConfiguration getConfig() {
		if (config == null) {
			reloadConfig();
		}
		return config;
	}

	public void reloadConfig() {
		config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
		try (InputStream defaults = getResource("config.yml")) {
			if (defaults != null) {
				config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Copies the jar's config.yml into the data folder unless one is there. */
	public void saveDefaultConfig() {
		File target = new File(dataFolder, "config.yml");
		if (!target.exists()) {
			dataFolder.mkdirs();
			try (InputStream in = getResource("config.yml")) {
				Files.copy(in, target.toPath());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
