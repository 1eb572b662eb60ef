/*
 * Stand-in for Bukkit's PluginManager: loads the plugin jars of a folder, enables each after the
 * plugins it soft-depends on, registers their commands and hands events to their listeners.
 */
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

	private final Map<String, Plugin> plugins = new HashMap<>();
	/** Keyed by each command's name and aliases. */
	private final Map<String, PluginCommand> commands = new HashMap<>();
	private final List<Listener> listeners = new ArrayList<>();

	public Plugin getPlugin(String name) {
		return plugins.get(name);
	}

	public PluginCommand getCommand(String label) {
		return commands.get(label.toLowerCase());
	}

	public void registerEvents(Listener listener, Plugin plugin) {
		listeners.add(listener);
	}

	/** Hands the event to each registered listener method that takes its type. */
	public void callEvent(Object event) {
		for (Listener listener : listeners) {
			for (Method method : listener.getClass().getMethods()) {
				// Handlers run in listener and method order; Bukkit orders them by priority.
				if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
					try {
						method.invoke(listener, event);
					} catch (IllegalAccessException | InvocationTargetException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/** All jars share one class loader, so a plugin sees the classes of those it depends on. */
	public void loadPlugins(File folder) throws IOException {
		File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
		if (jars == null) {
			return;
		}
		Map<PluginDescriptionFile, File> pending = new LinkedHashMap<>();
		URL[] urls = new URL[jars.length];
		for (int i = 0; i < jars.length; i++) {
			urls[i] = jars[i].toURI().toURL();
			try (InputStream in = JavaPlugin.getResource(jars[i], "plugin.yml")) {
				pending.put(new PluginDescriptionFile(in), jars[i]);
			}
		}
		ClassLoader loader = new URLClassLoader(urls, getClass().getClassLoader());
		while (!pending.isEmpty()) {
			PluginDescriptionFile next = pending.keySet().stream()
					.filter(description -> pending.keySet().stream().noneMatch(other -> description.getSoftDepend().contains(other.getName())))
					.findFirst().orElse(pending.keySet().iterator().next());
			File jar = pending.remove(next);
			Server.print("[" + next.getName() + "] Enabling " + next.getName() + " v" + next.getVersion());
			try {
				JavaPlugin plugin = (JavaPlugin) loader.loadClass(next.getMain()).getDeclaredConstructor().newInstance();
				plugin.init(next, jar);
				plugins.put(next.getName(), plugin);
				next.getCommands().forEach((name, aliases) -> {
					PluginCommand command = new PluginCommand(name);
					// A later name or alias replaces an earlier one; Bukkit also registers a
					// "plugin:command" form.
					commands.put(name.toLowerCase(), command);
					aliases.forEach(alias -> commands.put(alias.toLowerCase(), command));
				});
				plugin.setEnabled(true);
			} catch (ReflectiveOperationException | RuntimeException e) {
				e.printStackTrace();
			}
		}
	}
}
