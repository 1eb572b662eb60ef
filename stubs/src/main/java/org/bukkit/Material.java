/* Stand-in for Bukkit's Material: the item types that InfoBook meets. */
package org.bukkit;

public enum Material {
	AIR, WRITTEN_BOOK
}
