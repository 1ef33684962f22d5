/*
 * A placeholder PlatformService that carries no data and does nothing. initialize ignores its
 * input, every getter and toJSON return null, both supports checks return false, and start, stop
 * and status all return State.UNKNOWN.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.json.JSONObject;

public class UnknownPlatformService implements PlatformService{

    @Override
    public void initialize(JSONObject platformServiceInfo){}

    @Override
    public String getId() { return null; }

    @Override
    public String getProvider() { return null; }

    @Override
    public PlatformServiceType getType() { return null; }

    @Override
    public boolean supportsStart() { return false; }

    @Override
    public boolean supportsStop() { return false; }

    /**
     * Despite the throws clause, none of these three lifecycle methods throws or changes any
     * state.
     */
    @Override
    public State start() throws AdminException { return State.UNKNOWN; }

    @Override
    public State stop() throws AdminException { return State.UNKNOWN; }

    @Override
    public State status() throws AdminException { return State.UNKNOWN; }

    @Override
    public JSONObject toJSON(Object... options){ return null; }

}
