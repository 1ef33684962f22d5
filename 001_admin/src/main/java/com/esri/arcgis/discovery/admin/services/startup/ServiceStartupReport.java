/*
 * Holds the startup outcome of one service on one machine: a state, a message and a numeric code.
 * It converts that outcome to and from JSON and to a readable line. The JSON keys and the text
 * pieces come from the labels table, which is filled once when the class loads.
 * ServiceStartupResult groups these reports by machine, and its loops and state counter read the
 * static stopEarly flag declared here.
 */
package com.esri.arcgis.discovery.admin.services.startup;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

public class ServiceStartupReport {
    protected FQServiceName fqsn = null;
    protected String machineName = null;

    public static final String STATE = "";
    public static final String MESSAGE = "";
    public static final String CODE = "";

    private String message = null;
    private int code = 0;
    private ServiceStartupState state = ServiceStartupState.UNKNOWN;
    /**
     * Process-wide switch shared with ServiceStartupResult: when true, its loops stop after the
     * first element, and its StateCounter.add keeps testing the later state checks instead of
     * returning after the first match.
     */
    public static boolean stopEarly = false;
    // Labels are stored XOR-masked and unmasked when the class loads.
    private static final String[] labels = {
            decodeLabel(""), decodeLabel(""), decodeLabel(""), decodeLabel(""),
            decodeLabel(""), decodeLabel(""), decodeLabel(""), decodeLabel(""),
            decodeLabel(""), decodeLabel(""), decodeLabel(""), decodeLabel(""),
            decodeLabel("")
    };

    /**
     * XORs each character with a mask picked by its position modulo 5, so index 5 reuses the mask
     * of index 0. The result is interned, so equal labels share one String instance.
     */
    private static String decodeLabel(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 118;
                    break;
                case 1:
                    mask = 23;
                    break;
                case 2:
                    mask = 110;
                    break;
                case 3:
                    mask = 40;
                    break;
                default:
                    mask = 24;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
    
    /**
     * State starts as UNKNOWN, the message as null and the code as 0, until the put methods or
     * fromJSON set them.
     */
    public ServiceStartupReport(FQServiceName serviceName, String machine) {
        fqsn = serviceName;
        machineName = machine;
    }
    public void putState(ServiceStartupState state) {
        this.state = state;
    }

    public ServiceStartupState getState() {
        return (state);
    }

    public FQServiceName getFQServiceName() {
        return (fqsn);
    }

    public String getMachineName() {
        return (machineName);
    }

    public String getMessage() {
        return (message);
    }

    public void putMessage(String message) {
        this.message = message;
    }

    public int getCode() {
        return (code);
    }

    public void putCode(int code) {
        this.code = code;
    }

    /**
     * A null argument is rejected by Args.checkForNull before any key is read. A null or absent
     * value under labels[7] raises AdminException, and the message and code are read with the opt
     * getters, so a missing value does not throw.
     */
    public void fromJSON(JSONObject jsonObj) throws AdminException {
        Args.checkForNull(jsonObj);
        if (jsonObj.isNull(labels[7])) {
            throw new AdminException(
                    AgsadminLogCode.JSON_OBJ_MISSING_ATTR.
                    params(labels[9], labels[8]).message());
        }

        // Enum valueOf throws IllegalArgumentException when the stored text is not exactly the
        // name of a ServiceStartupState constant.
        state = ServiceStartupState.valueOf(jsonObj.getString(labels[6]));
        message = jsonObj.optString(labels[4]);
        this.code = jsonObj.optInt(labels[5]);
    }

    public JSONObject toJSON() {
        return (toJSONEx(true));
    }

    /**
     * State and code are written as strings, and the code only when exportCode is true.
     * ServiceStartupResult.toJSON passes false and so leaves the code out of each machine's report
     * list, while writeExternal goes through toJSON and keeps it.
     */
    public JSONObject toJSONEx(boolean exportCode) {
        JSONObject json = new JSONObject();
        json.put(labels[12], String.valueOf(state));
        json.put(labels[10], message);
        if (exportCode) {
            json.put(labels[11], String.valueOf(this.code));
        }
        return (json);
    }

    @Override
    public String toString() {
        // fqsn must be non-null or this throws NullPointerException. A null machine name or
        // message is concatenated as the text "null".
        return (labels[3] + fqsn.toString()
                + labels[1] + machineName
                + labels[2] + String.valueOf(state)
                + labels[0] + message);
    }

}
