/*
 * Keeps a dataspace's registered data items as a sorted set of root items, with descendants
 * reached through each root, and supports registration, removal, lookup, filtering and XML and
 * JSON conversion over that tree. Lookups by path copy the root set into an array and
 * binary-search it with a probe item from createItemFromPath, then hand the matching root the rest
 * of the work. A non-root item can be registered only once its root is present, which makes the
 * element order read by fromXml significant. Instances come only from newInstance or fromXml, and
 * STRINGS supplies the JSON keys and the text used for probes and toString.
 */
package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Dataspace consits of a set of registered data items.
 */
public final class Dataspace {

    /**
     * A TreeSet ordered by DataItem's own ordering; the binary searches below rely on its
     * iteration giving that same ascending order, and add and remove use it to decide which items
     * are equal.
     */
    private SortedSet<DataItem> rootItems;

    public JSONObject toRootItemsJson() {
        JSONArray ra = new JSONArray();
        // Only root paths are listed, in set order; descendants are not included.
        for (DataItem item : rootItems) {
            ra.put(item.getPath());
        }
        JSONObject jo = new JSONObject();
        jo.put(STRINGS[0], ra);
        return jo;
    }

    public DataItemRegisterResult registerItem(DataItem item) {
        Args.checkForNull(item);
        if (item.isRootItem()) {
            // add returns false when a root that compares equal is already present, which becomes
            // EXISTS and leaves the stored root in place.
            boolean added = rootItems.add(item);
            return added ? DataItemRegisterResult.SUCCESS
                         : DataItemRegisterResult.EXISTS;
        } else {
            // The probe is built from the item's full path, and the search finds the root that
            // compares equal to it; whether a descendant path matches its root depends on
            // DataItem's ordering and on the STRINGS replacement in createItemFromPath.
            DataItem parentItem = createItemFromPath(item.getPath());
            DataItem[] sorted = rootItems.toArray(new DataItem[0]);
            // The array copied from the sorted set is already ascending, as binarySearch requires;
            // a negative index means no root matches.
            int index = Arrays.binarySearch(sorted, parentItem);
            if (index < 0) {
                return DataItemRegisterResult.PARENT_NOT_REGISTERED;
            }
            // The stored root, not the probe, must receive the descendant, because the probe is a
            // throwaway IGNORE item.
            parentItem = sorted[index];
            return parentItem.registerDescendant(item);
        }
    }

    public DataItemUnregisterResult unregisterItem(String dataItemPath) {
        Args.checkForNull(dataItemPath);

        if (DataItem.isRootItemPath(dataItemPath)) {
            DataItem[] sorted = rootItems.toArray(new DataItem[0]);
            int index = Arrays.binarySearch(sorted, createItemFromPath(dataItemPath));
            if (index < 0) {
                return DataItemUnregisterResult.DOES_NOT_EXIST;
            }
            DataItem rootItem = sorted[index];
            // A root is removed only when its total reference count, as DataItem computes it, is
            // zero; otherwise it and everything under it stay.
            if (rootItem.computeTotalRefCount() > 0) {
                return DataItemUnregisterResult.HAS_REFERENCES;
            } else {
                return rootItems.remove(rootItem)
                        ? DataItemUnregisterResult.SUCCESS
                        : DataItemUnregisterResult.DOES_NOT_EXIST;
            }
        }

        // For a non-root path, the item is found first so its references can be checked, then
        // detached through the parent item looked up by its parent path.
        DataItem toDel = findItemByPath(dataItemPath);
        if (toDel == null) {
            return DataItemUnregisterResult.DOES_NOT_EXIST;
        }
        if (toDel.computeTotalRefCount() > 0) {
            return DataItemUnregisterResult.HAS_REFERENCES;
        }
        String parentPath = toDel.getParentPath();
        DataItem parentItem = findItemByPath(parentPath);
        boolean removed = parentItem.removeChild(toDel);
        return removed ? DataItemUnregisterResult.SUCCESS
                       : DataItemUnregisterResult.DOES_NOT_EXIST;
    }

    public DataItem findItemByPath(String dataItemPath) {
        Args.checkForNull(dataItemPath);

        // Normalizing here means the root search and the descendant search both see the same form
        // of the path.
        dataItemPath = DataItem.normalizePath(dataItemPath);
        DataItem[] sorted = rootItems.toArray(new DataItem[0]);
        int index = Arrays.binarySearch(sorted, createItemFromPath(dataItemPath));
        if (index < 0) {
            return null;
        }
        DataItem parentItem = sorted[index];
        return parentItem.findDescendantByPath(dataItemPath);
    }

    /**
     *
     * @param filter the filter to apply
     * @returns the matching items, or an empty list for an unknown filter type
     * if parent in filter is root: return rootItems
     * else: return item.getChildren
     */
    public Collection<DataItem> findItems(DataItemFilter filter) {
        // Dispatch is on the filter type alone; any type not handled here gives an immutable empty
        // list rather than null.
        Args.checkForNull(filter);
        if (filter.getFilterType() == DataItemFilter.FilterType.TYPES_ONLY) {
            return findItemsByType(filter);
        } else if (filter.getFilterType()
                   == DataItemFilter.FilterType.PARENT) {
            return findChildItems(filter);
        } else if (filter.getFilterType()
                   == DataItemFilter.FilterType.ANCESTOR) {
            return findDescendantItems(filter);
        } else if (filter.getFilterType() == DataItemFilter.FilterType.ID) {
        	return findItemsById (filter);
        } else {
            return Collections.<DataItem>emptyList();
        }
    }

    private Collection<DataItem> findDescendantItems(DataItemFilter filter) {
        // The named ancestor itself is never added; only what each of its children collects by
        // type is gathered, in child order, and an unknown ancestor path gives an empty list.
        DataItem currentItem = findItemByPath (filter.getParentPath());
        if (currentItem == null) {
            return Collections.<DataItem>emptyList();
        }
        Collection<String> types = filter.getTypes();
        Collection<DataItem> items = currentItem.getChildren();
        Collection<DataItem> tmpList = new LinkedList();
        for (DataItem item : items) {
            tmpList.addAll(item.collectItemsByType(types));
        }
        return tmpList;
    }

    private Collection<DataItem> findChildItems(DataItemFilter filter) {
        Collection<String> types = filter.getTypes();
        String parentPath = filter.getParentPath();
        Collection<DataItem> items = null;
        // An empty parent path stands for the dataspace level, so the roots are filtered instead
        // of some item's children.
        if (parentPath.equals("")) {
            items = rootItems;
        } else {
            DataItem resultItem = findItemByPath(parentPath);
            if (resultItem == null) {
                return Collections.<DataItem>emptyList();
            }
            items = resultItem.getChildren();
        }
        // no type was specified, so return all items
        if (types.isEmpty()) {
            // With no types, the collection itself is returned; at root level that is rootItems
            // itself rather than the read-only view that getRootItems gives.
            return items;
        }
        Collection<DataItem> tmpList = new LinkedList();
        for (DataItem item : items) {
            // Only direct children are checked here, unlike the ancestor filter, which gathers
            // through each child.
            if (types.contains(item.getType())) {
                tmpList.add(item);
            }
        }
        return tmpList;
    }

    private Collection<DataItem> findItemsByType(DataItemFilter filter) {
        Collection<DataItem> tmpList = new LinkedList();
        Collection<String> types = filter.getTypes();
        // Every root's subtree is searched, and the results are concatenated in root order.
        for (DataItem sub : rootItems) {
            tmpList.addAll(sub.collectItemsByType(types));
        }
        return tmpList;
    }

    private Collection<DataItem> findItemsById(DataItemFilter filter) {
        DataItem resultItem = null;
        String id = filter.getId();
        // Roots are searched in sorted order and the first match wins, so the same id in a later
        // root is never returned; the result holds at most one item.
        for (DataItem sub : rootItems) {
            resultItem = sub.findItemById (id);
            if (resultItem != null)
            	break;
        }
        if (resultItem == null) {
        	return Collections.<DataItem>emptyList();
        }
        return Arrays.asList(resultItem);
    }

    private DataItem createItemFromPath(String aPath) {
        String s1 = STRINGS[3];
	// The path text is rewritten with the pattern and replacement from STRINGS before the probe is
	// built; in this class the probe serves only for comparisons in binary searches.
	String s = aPath.replaceAll(STRINGS[1], STRINGS[2]);
        return new DataItem.Builder(s, DataItemType.IGNORE).build();
    }

    public static JSONObject toComputeTotalRefCountJson(int refCount) {
        JSONObject jo = new JSONObject();
        // Wraps the count under a single key, so 3 becomes an object with one entry holding 3.
        jo.put(STRINGS[5], refCount);
        return jo;
    }

    public static Dataspace fromXml(Document doc) {
        Args.checkForNull(doc);
        Dataspace dspace = newInstance();
        // Only direct children of the document element that carry the item element name are read,
        // in document order.
        List<Element> childElements = (List<Element>) XMLUtil.getChildElements (doc.getDocumentElement(),
                XmlNode.ITEM.getName());
        for (Element item : childElements) {
            DataItem dataItem = DataItem.fromXml(item);
            // A failed registration is logged at SEVERE and skipped, not thrown; for example, a
            // child element placed before its root gets PARENT_NOT_REGISTERED and is dropped, and
            // a repeated root gets EXISTS.
            if (dspace.registerItem(dataItem) != DataItemRegisterResult.SUCCESS) {
                logger().log(Level.SEVERE,AgsadminLogCode.UNABLE_TO_REG_DATASPACE_ITEM.params(dataItem));
            }
        }
        return dspace;
    }

    public Document toXml() throws AdminException {
        try {
            Document doc = XMLUtil.createNewXMLDocument(XmlNode.ITEMS.getName());
            Element rootElem = doc.getDocumentElement();
            // Only roots are iterated here, and anything below them is written by DataItem.toXml.
            for (DataItem dataItem : rootItems) {
                dataItem.toXml(rootElem);
            }
            return doc;
        } catch (Exception e) {
           // Any failure while building the document, checked or unchecked, is rethrown as an
           // AdminException with the conversion error message and the original cause.
           throw new AdminException(AgsadminLogCode.DATASPACE_XML_CONV_ERROR.message(),e);
        }
    }
   
    /**
     * With no comparator, the TreeSet uses natural ordering, so every DataItem added must be
     * Comparable.
     */
    private Dataspace() {
        rootItems = new TreeSet();
    }

    public static Dataspace newInstance() {
        return new Dataspace();
    }

    public Collection<DataItem> getRootItems() {
        // Callers get a read-only live view: they cannot change the set, but later registrations
        // show through it.
        return Collections.unmodifiableCollection(rootItems);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // A header line with the root count comes first, followed by one deepToString line per
        // root in sorted order.
        sb.append(STRINGS[4] + rootItems.size() + "\n");
        for (DataItem dataItem : rootItems) {
            sb.append(dataItem.deepToString() + "\n");
        }
        return sb.toString();
    }

    /**
     *  DICTIONARY
     *  Strings are stored encoded and decoded once when the class is loaded.
     */
    private static final String[] STRINGS;

    static {
        // Entries are read by position: 0 is the key in toRootItemsJson, 1 to 3 are read in
        // createItemFromPath, 4 is the toString header and 5 is the reference count key.
        String[] encoded = { "", "", "", "", "", "" };
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    // XORs each character with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Same scheme as the decoder in DataItemValidationResult but with its own five-value
            // key, so encoded tables cannot be moved between the two classes.
            switch (i % 5) {
                case 0:
                    key = 81;
                    break;
                case 1:
                    key = 87;
                    break;
                case 2:
                    key = 79;
                    break;
                case 3:
                    key = 40;
                    break;
                default:
                    key = 89;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static Logger logger() {
        // A logger is requested from LoggerFactory on every call, built from the log, etc and
        // stats directories that PathFinder reports.
        return LoggerFactory.getAdminLogger ( PathFinder.getDefaultLogHomeDir(),
                PathFinder.getEtcDir(false),
                PathFinder.getDefaultStatsDir());
    }

}
