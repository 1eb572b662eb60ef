/* Stand-in for Bukkit's PluginDescriptionFile: what a plugin's plugin.yml declares. */
package org.bukkit.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {

	private final String name;
	private final String main;
	private final String version;
	private final List<String> softDepend;
	/** Each command's aliases, keyed by its name. */
	private final Map<String, List<String>> commands = new LinkedHashMap<>();

	/**
	 * A missing name or main gives null here and a missing version gives "null", where Bukkit
	 * throws InvalidDescriptionException.
	 */
	@SuppressWarnings("unchecked")
	public PluginDescriptionFile(InputStream in) throws IOException {
		Map<String, Object> yaml = new Yaml().load(in);
		name = (String) yaml.get("name");
		main = (String) yaml.get("main");
		version = String.valueOf(yaml.get("version"));
		softDepend = (List<String>) yaml.getOrDefault("softdepend", List.of());
		Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) yaml.getOrDefault("commands", Map.of());
		declared.forEach((command, values) -> commands.put(command,
				values != null && values.get("aliases") instanceof List ? (List<String>) values.get("aliases") : List.of()));
	}

	public String getName() {
		return name;
	}

	public String getMain() {
		return main;
	}

	public String getVersion() {
		return version;
	}

	public List<String> getSoftDepend() {
		return softDepend;
	}

	/**
	 * Gives only aliases, where Bukkit maps each command to all of its settings.
	 */
	public Map<String, List<String>> getCommands() {
		return commands;
	}
}
