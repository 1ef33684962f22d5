package com.esri.arcgis.discovery.admin.dataspace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An item of the dataspace, known by its path: a root item has a path of one level
 * ("/databases"), its descendants longer ones; items are ordered by path.
 */
public class DataItem implements Comparable<DataItem> {
	private static final String PATH = "path";
	private static final String TYPE = "type";
	private static final String ID = "id";
	private static final String REF_COUNT = "refCount";

	private final String path;
	private final DataItemType type;
	private final String id;
	private int refCount;
	/**
	 * Ordered and made unique by path through compareTo. An item whose path is already present is
	 * not added again, whatever its id.
	 */
	private final SortedSet<DataItem> children = new TreeSet<DataItem>();

	public static class Builder {
		private final String path;
		private final DataItemType type;
		/**
		 * Each builder gets a fresh random id unless id() replaces it, as fromXml does.
		 */
		private String id = UUID.randomUUID().toString();
		private int refCount;

		public Builder(String path, DataItemType type) {
			this.path = normalizePath(path);
			this.type = type;
		}

		public Builder id(String id) {
			this.id = id;
			return this;
		}

		/**
		 * Sets how many services refer to the item.
		 */
		public Builder refCount(int refCount) {
			this.refCount = refCount;
			return this;
		}

		public DataItem build() {
			return new DataItem(this);
		}
	}

	private DataItem(Builder builder) {
		path = builder.path;
		type = builder.type;
		id = builder.id;
		refCount = builder.refCount;
	}

	/**
	 * @return the path with one leading slash and no trailing or doubled one
	 */
	public static String normalizePath(String path) {
		// For example, " databases//sql/ " becomes "/databases//sql/", then "/databases/sql/", and
		// the trailing slash is then cut to give "/databases/sql". An empty path gives "/", which
		// is kept because its length is 1. A null path throws on trim.
		String normalized = ("/" + path.trim()).replaceAll("/+", "/");
		return normalized.length() > 1 && normalized.endsWith("/")
				? normalized.substring(0, normalized.length() - 1) : normalized;
	}

	public static boolean isRootItemPath(String path) {
		// True when the only slash is the leading one, for example "/databases", and also for "/".
		return normalizePath(path).lastIndexOf('/') == 0;
	}

	public boolean isRootItem() {
		return isRootItemPath(path);
	}

	public String getPath() {
		return path;
	}

	/**
	 * @return the parent's path; empty for a root item
	 */
	public String getParentPath() {
		// For example, "/databases/sql" gives "/databases", and "/databases" gives "".
		return path.substring(0, path.lastIndexOf('/'));
	}

	public String getType() {
		return type.toString();
	}

	public String getId() {
		return id;
	}

	public Collection<DataItem> getChildren() {
		return Collections.unmodifiableCollection(children);
	}

	private boolean isAncestorOf(String otherPath) {
		// The added slash keeps "/data" from counting as an ancestor of "/database".
		return otherPath.startsWith(path + "/");
	}

	/**
	 * Adds the item under its parent, which must be this item or one of its descendants.
	 */
	public DataItemRegisterResult registerDescendant(DataItem item) {
		// Paths are compared as exact strings, so the item's path must already be normalised,
		// which the Builder does.
		if (item.getParentPath().equals(path)) {
			// The add is refused when an item of the same path is already a child.
			return children.add(item) ? DataItemRegisterResult.SUCCESS : DataItemRegisterResult.EXISTS;
		}
		for (DataItem child : children) {
			// At most one child's subtree can hold the path, because children are siblings with
			// distinct paths.
			if (child.isAncestorOf(item.path)) {
				return child.registerDescendant(item);
			}
		}
		// Also reached when an ancestor between this item and the new item's parent is missing.
		return DataItemRegisterResult.PARENT_NOT_REGISTERED;
	}

	/**
	 * @return this item or the descendant of the path, or {@code null} if there is none
	 */
	public DataItem findDescendantByPath(String descendantPath) {
		// The path must be given in normalised form to match.
		if (descendantPath.equals(path)) {
			return this;
		}
		for (DataItem child : children) {
			if (child.path.equals(descendantPath) || child.isAncestorOf(descendantPath)) {
				return child.findDescendantByPath(descendantPath);
			}
		}
		return null;
	}

	/**
	 * @return this item or the descendant of the id, or {@code null} if there is none
	 */
	public DataItem findItemById(String itemId) {
		if (id.equals(itemId)) {
			return this;
		}
		// Depth-first search in path order; the first item with the id is returned.
		for (DataItem child : children) {
			DataItem found = child.findItemById(itemId);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public boolean removeChild(DataItem child) {
		return children.remove(child);
	}

	/**
	 * @return this item and its descendants that are of the types; all of them if no type is given
	 */
	public Collection<? extends DataItem> collectItemsByType(Collection<String> types) {
		List<DataItem> items = new ArrayList<DataItem>();
		// Pre-order: an item comes before its descendants, and siblings come in path order.
		if (types.isEmpty() || types.contains(getType())) {
			items.add(this);
		}
		for (DataItem child : children) {
			items.addAll(child.collectItemsByType(types));
		}
		return items;
	}

	/**
	 * @return how many services refer to this item and its descendants
	 */
	public int computeTotalRefCount() {
		// For example, an item with a count of 2 and children with counts of 1 and 3 gives 6. The
		// sum is an int.
		int total = refCount;
		for (DataItem child : children) {
			total += child.computeTotalRefCount();
		}
		return total;
	}

	public void toXml(Element parent) {
		Element element = parent.getOwnerDocument().createElement(XmlNode.ITEM.getName());
		element.setAttribute(PATH, path);
		element.setAttribute(TYPE, getType());
		element.setAttribute(ID, id);
		element.setAttribute(REF_COUNT, String.valueOf(refCount));
		for (DataItem child : children) {
			child.toXml(element);
		}
		// The element is appended only after its whole subtree has been built under it.
		parent.appendChild(element);
	}

	public static DataItem fromXml(Element element) {
		DataItem item = new Builder(element.getAttribute(PATH), DataItemType.valueOf(element.getAttribute(TYPE)))
				.id(element.getAttribute(ID)).refCount(Integer.parseInt(element.getAttribute(REF_COUNT))).build();
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			// Only direct child elements named "item" are read; text and other nodes are skipped.
			if (child instanceof Element && XmlNode.ITEM.getName().equals(child.getNodeName())) {
				item.children.add(fromXml((Element) child));
			}
		}
		return item;
	}

	/**
	 * Must stay consistent with equals, because the TreeSet of children relies on compareTo alone.
	 */
	public int compareTo(DataItem other) {
		return path.compareTo(other.path);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof DataItem && path.equals(((DataItem) other).path);
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	@Override
	public String toString() {
		return path;
	}

	/**
	 * @return the item and its descendants, one a line, indented by depth
	 */
	public String deepToString() {
		StringBuilder text = new StringBuilder(path).append(" (").append(getType()).append(')');
		for (DataItem child : children) {
			// Each nested line gets two more spaces, so indentation grows by two per level.
			text.append("\n  ").append(child.deepToString().replace("\n", "\n  "));
		}
		return text.toString();
	}
}
