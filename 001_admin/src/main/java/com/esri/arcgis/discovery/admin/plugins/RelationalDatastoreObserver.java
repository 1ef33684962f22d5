/*
 * On node agent stop, reads a list of file paths from the unregistered driver file, deletes those
 * files, and then deletes the list file itself. The other lifecycle hooks do nothing. The logger
 * starts as an admin logger built from default paths, and load replaces it with the context's
 * logger when the context supplies one.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentObserver;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

/**
 * Node agent plug-in that deletes the files listed in the unregistered driver file,
 * and that file itself, when the node agent stops.
 */
public class RelationalDatastoreObserver implements NodeAgentObserver {
	private NodeAgentContext context = null;
	private Map<String, String> properties = null;
	/**
	 * Fallback logger, kept when load is never called or the context returns a null logger.
	 */
	private Logger logger = LoggerFactory.getAdminLogger(
	                            PathFinder.getDefaultLogHomeDir(),
	                            PathFinder.getEtcDir(false),
	                            PathFinder.getDefaultStatsDir());

	public String getName() { return this.getClass().getSimpleName(); }
	public void load(Map<String, String> props, NodeAgentContext context) throws NodeAgentException {
		this.context = context;
		this.properties = props;
		if(context.getLogger() != null) {
			this.logger = context.getLogger();
		}
	}
	public void install() throws NodeAgentException {}
	public boolean beforeStart() throws NodeAgentException { return true; }
	public void afterStart() throws NodeAgentException {}
	public void beforeStop() throws NodeAgentException {}
	public void afterStop() throws NodeAgentException {

        File unregisteredDriverFlagFile = new File(unregisteredDriverFile);
        if (unregisteredDriverFlagFile.exists()) {
            String[] unregisteredDriver;
            try {
                unregisteredDriver = FileUtil.readFileAsStringArray(unregisteredDriverFile);
                // An empty list skips the delete call, but the list file itself is still removed
                // below.
                if (unregisteredDriver.length>0) {
                    FileUtil.deleteFiles(unregisteredDriver);
                }
                logger.debug(messages[1]+Arrays.toString(unregisteredDriver));
                // The list file is only deleted after the listed files. If reading or deleting
                // them throws, this line is skipped and the list file remains for the next stop.
                unregisteredDriverFlagFile.delete();
                logger.debug(messages[0]);
            } catch (Exception e) {
                // Errors are only logged at debug level, so afterStop never reports a failure to
                // the node agent.
                logger.debug(messages[2]);
                logger.debug(e);
            }
        }
	}
	public void beforeUninstall() throws NodeAgentException {}
	public void afterUninstall() throws NodeAgentException {}
	public void upgrade() throws NodeAgentException {}
    /**
     * Resolved once, when the class is initialized, and shared by all instances.
     */
    private static final String unregisteredDriverFile =
            PathFinder.getUnregisteredDriverFileName();
    private static final String[] messages = {
        new String("m8>m@f(Y-,gXqE\"Uq@%<z>7VcT\"7jc.7:QMiOGnuhRz<]\\<&,++-L\"Tm>").intern()
            ,new String("#o.0=:p:,]yuyn]ydyf2xy]=;,,+y:;,9bw,czv]:*.[e,\\yx<)p+,").intern()
            ,new String("szzu-,5'vzzs>%&e*5_:Y1-<!+(t]<*+\\z$#31lxppqrl%#v)99$.Hy contains //").intern()
        };
}
