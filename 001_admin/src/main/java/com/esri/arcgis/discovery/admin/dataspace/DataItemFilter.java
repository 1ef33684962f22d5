package com.esri.arcgis.discovery.admin.dataspace;

import java.util.Collection;
import java.util.Collections;

/**
 * Which data items to find: those of some types, the children or descendants of an item, or
 * the item of an id.
 */
public class DataItemFilter {
	public enum FilterType {
		TYPES_ONLY, PARENT, ANCESTOR, ID
	}

	private final FilterType filterType;
	private final String parentPath;
	private final String id;
	private final Collection<String> types;

	/**
	 * @param pathOrId the parent's or ancestor's path, or the id; unused for TYPES_ONLY
	 * @param types the types to keep; all if empty
	 */
	public DataItemFilter(FilterType filterType, String pathOrId, Collection<String> types) {
		this.filterType = filterType;
		// pathOrId goes into exactly one of parentPath and id; the other stays null.
		this.parentPath = filterType == FilterType.ID ? null : pathOrId;
		this.id = filterType == FilterType.ID ? pathOrId : null;
		// A null types collection becomes empty, which means all types.
		this.types = types == null ? Collections.<String>emptyList() : types;
	}

	public FilterType getFilterType() {
		return filterType;
	}

	public String getParentPath() {
		return parentPath;
	}

	public String getId() {
		return id;
	}

	public Collection<String> getTypes() {
		return types;
	}
}
