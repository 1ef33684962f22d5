/*
 * Holds portal settings as a JSON object and reads the id of the first entry in a portal item
 * array. Any of the parent JSONObject constructor forms can build it. Its key names come from a
 * static table that decode fills when the class loads, so every constructor and getFirstItemId can
 * rely on that table. Each constructor lets the parent parse or copy its input first. It then adds
 * a false default only when the parent left the checked key out.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONTokener;

import java.util.Map;

public class PortalProperties extends JSONObject {

    /**
     * Key names are looked up by position, and the class reads fixed slots 0 to 14, so the table
     * in the static block must keep fifteen entries in this order.
     */
    private static final String[] keys;

    static {
        final String[] encoded = { "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "" };
        keys = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            // Static initialization finishes before any constructor or method of the class runs,
            // so every slot is decoded before first use.
            keys[i] = decode(encoded[i]);
        }
    }

    // key strings are stored masked with a rotating five-value XOR key
    private static String decode(final String encoded) {
        // toCharArray returns a new array, so the argument is left unchanged. Each char is XORed
        // with a mask chosen by its position modulo 5. For example, position 7 gives 7 % 5 = 2 and
        // mask 65, and position 10 wraps back to mask 22. Applying the same step twice restores
        // the input.
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int mask;
            switch (i % 5) {
                case 0:
                    mask = 22;
                    break;
                case 1:
                    mask = 18;
                    break;
                case 2:
                    mask = 65;
                    break;
                case 3:
                    mask = 5;
                    break;
                default:
                    mask = 52;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // intern returns the canonical shared instance of the result.
        return new String(chars).intern();
    }

    public static final String PORTAL_PROPERTIES = "";
    public static final String IS_HOSTED = "";
    public static final String PORTAL_ITEMS = "";
    public static final String ITEM_ID = "";
    public static final String ITEM_URL = "";
    public static final String ITEM_TYPE = "";

    public PortalProperties() {
        super();
        // The check runs after super() so that it sees whatever keys the parent built from its
        // input.
        if (!this.has(PortalProperties.keys[14])) {
            this.put(PortalProperties.keys[13], false);
        }
    }

    public PortalProperties(final JSONObject service, final String[] keys)
            throws JSONException {
        super(service, keys);
        if (!this.has(PortalProperties.keys[0])) {
            this.put(PortalProperties.keys[1], false);
        }
    }

    public PortalProperties(final JSONTokener readTokener) throws JSONException {
        super(readTokener);
        if (!this.has(PortalProperties.keys[8])) {
            this.put(PortalProperties.keys[7], false);
        }
    }

    public PortalProperties(final Map map) {
        super(map);
        if (!this.has(PortalProperties.keys[2])) {
            this.put(PortalProperties.keys[3], false);
        }
    }

    public PortalProperties(final Object bean, final String[] names) {
        super(bean, names);
        if (!this.has(PortalProperties.keys[10])) {
            this.put(PortalProperties.keys[9], false);
        }
    }

    public PortalProperties(final String source) throws JSONException {
        super(source);
        if (!this.has(PortalProperties.keys[12])) {
            this.put(PortalProperties.keys[11], false);
        }
    }

    public String getFirstItemId() {

        // Without the checked key the method returns an empty id, and it does the same for an
        // array with no elements. Only index 0 is read; later items are ignored.
        if (this.has(PortalProperties.keys[5])) {
            final JSONArray portalItems = this
                    .getJSONArray(PortalProperties.keys[6]);
            if (portalItems.length() < 1) {
                return "";
            } else {
                // id of the first portal item
                return portalItems.getJSONObject(0).getString(
                        PortalProperties.keys[4]);
            }
        } else {
            return "";
        }
    }
}
