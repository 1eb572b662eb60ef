/* Stand-in for Bukkit's BookMeta: a written book's title, author and pages. */
package org.bukkit.inventory.meta;

import java.util.List;

public class BookMeta extends ItemMeta {

	private String title;
	private String author;
	private List<String> pages = List.of();

	public String getTitle() {
		return title;
	}

	/**
	 * Keeps any title and returns nothing, where Bukkit's setTitle returns whether the title was
	 * set.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public List<String> getPages() {
		return pages;
	}

	public void setPages(List<String> pages) {
		this.pages = List.copyOf(pages);
	}

	@Override
	public BookMeta clone() {
		return (BookMeta) super.clone();
	}
}
