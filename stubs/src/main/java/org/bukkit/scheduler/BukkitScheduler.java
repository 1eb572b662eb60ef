/* Stand-in for Bukkit's BukkitScheduler: an asynchronous task runs on a thread of its own. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

	/**
	 * Unlike Bukkit's, this returns no BukkitTask to cancel.
	 */
	public void runTaskAsynchronously(Plugin plugin, Runnable task) {
		new Thread(task, plugin.getDescription().getName() + " async task").start();
	}
}
