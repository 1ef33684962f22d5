/*
 * Keeps a Curator client open to each peer machine listed in a ZooKeeper ensemble's dynamic
 * config, and removes peers that stop answering from the ensemble. startMonitoring connects to the
 * site machines and refreshes them from the ensemble config. It then sets up a children cache and
 * a state node cache, registers this object as connection-state listener and config watcher, and
 * starts a thread that calls checkConnections every minute. Peer state lives in the connections
 * map, keyed by lower-cased machine name and guarded by the map's own monitor; several methods
 * also lock this instance. After stopMonitoring sets stopped, the connection-state, watcher and
 * child-event callbacks return at once.
 */
package com.esri.arcgis.discovery.admin.system.platformservices.zookeeper;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.notifications.ArcGISEvent;
import com.esri.arcgis.discovery.admin.notifications.NotificationListener;
import com.esri.arcgis.discovery.admin.notifications.NotificationManager;
import com.esri.arcgis.discovery.admin.system.platformservices.ZooKeeper;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;
import com.google.common.util.concurrent.Uninterruptibles;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.retry.RetryNTimes;
import org.apache.curator.retry.RetryOneTime;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.admin.ZooKeeperAdmin;
import org.apache.zookeeper.data.Stat;

/**
 * One instance takes four listener roles: state changes of the main client, one-shot watches on
 * the ensemble config, admin notifications, and child events under the monitored path.
 */
public class ZooKeeperConnectionsListener implements ConnectionStateListener, Watcher, NotificationListener, PathChildrenCacheListener {
    /**
     * Decoded once at class load by decodeAll with the cycling key below. Entries are looked up by
     * index for log text, lock and node paths, and the monitor thread's name.
     */
    private static final String[] MESSAGES = decodeAll(new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "" }, new int[] { 17, 52, 15, 17, 57 });

    private static Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

    /**
     * Shared factory used for every peer, probe and refresh client; only removeMachineFromCluster
     * builds its client through CuratorFrameworkFactory instead.
     */
    private CuratorClientFactory clientFactory = ZooKeeper.cfcFactory;

    private final ZooKeeperConfig config;

    /**
     * Assigned in startMonitoring and shared by every long-lived peer client that
     * getOrCreateConnection or checkConnections creates afterwards.
     */
    private RetryNTimes retryPolicy;

    /** Reverses the XOR masking of embedded strings, cycling through the key. */
    private static String[] decodeAll(String[] encoded, int[] key) {
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int p = 0; p < chars.length; p++) {
                // Each character is XORed with the key entry at its position modulo the key
                // length; with a five-entry key, character 7 uses key[2].
                chars[p] = (char) (chars[p] ^ key[p % key.length]);
            }
            // intern returns the pooled canonical instance, so equal decoded texts share one
            // object.
            decoded[n] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * Per-peer record: the peer's Curator client and its ensemble server id, which stays null
     * until a config read matches the name. It also holds a connected flag set by the listeners
     * and reconnect checks, and lastSeen, which childEvent stamps.
     */
    private class MachineEntry {
        private static final String[] TEXT = decodeAll(new String[] { "", "", "", "" }, new int[] { 69, 73, 63, 17, 82 });

        String machineName , machineId;

        CuratorFramework curator;
        boolean connected = false;
        long lastSeen = 0;

        MachineEntry(String machineName, CuratorFramework db) {
            this.machineName = machineName;
            this.curator = db;
        }

        public String toString() {
            // Used only in debug log lines and connection dumps.
            return TEXT[0] + machineName + TEXT[2] + machineId + TEXT[1] + curator + TEXT[3] + connected + "";
        }

    }

    /**
     * Keys are always lower-cased before put and get, so lookups ignore case. The map's monitor
     * guards structure changes, but entry fields are written outside it.
     */
    private final Map<String, MachineEntry> connections = new HashMap<>();
    private CuratorFramework zkClient;
    private boolean stopped = false;

    private PathChildrenCache childrenCache;
    private NodeCache nodeCache;
    /**
     * Public static switch. When true, connectToSiteMachines includes this machine, pingZooKeeper
     * gives up after one failure, and process handles a Disconnected event by type instead of
     * pinging. stateChanged also goes on to reconnect peers after a failed reset instead of
     * returning.
     */
    public static boolean loopGuard;

    /**
     * Reacts to the cached state node. State.valueOf throws on text that is not a State name, and
     * like any other failure that is only logged at debug.
     */
    private class StateNodeListener implements NodeCacheListener {
        public void nodeChanged() throws Exception {
            try {
                ChildData stateNode = nodeCache.getCurrentData();
                if (stateNode != null) {
                    String stateStr = new String(stateNode.getData());
                    State state = State.valueOf(stateStr);
                    switch (state) {
                        case STOPPED:
                        case STOPPING:
                        // Monitoring stops before the config shuts down, so no callback acts on a
                        // config that is going away.
                        stopMonitoring();
                        config.shutdown();
                        break;
                        default:
                        break;
                    }
                }
            } catch (Throwable t) {
                logger.debug(t);
            }
        }
    }

    /**
     * One listener per peer client, bound by name so the callback can find the current entry;
     * checkConnections attaches a fresh one to each replacement client.
     */
    public class ConnectionListener implements ConnectionStateListener {
        private String machineName;

        ConnectionListener(String machineName) {
            this.machineName = machineName;
        }

        public void stateChanged(CuratorFramework client, ConnectionState newState) {
            if (stopped) {
                return;
            }
            MachineEntry entry = null;
            synchronized (connections) {
                // The name is lower-cased to match how addConnection stores keys; an entry already
                // removed means the event is ignored.
                entry = connections.get(machineName.toLowerCase());
            }
            if (entry == null) {
                return;
            }
            switch (newState) {
                case LOST:
                try {
                    SiteManager sm = SiteManager.getInstance();
                    Set serverNames = sm.getServerMachineManager().getAvailableServerMachines().keySet();
                    // Only peers that SiteManager does not report as available server machines are
                    // probed and possibly removed; registered server machines are left alone.
                    // Set.contains compares names case-sensitively.
                    if (!serverNames.contains(entry.machineName)) {
                        reconnectMachine(entry);
                    }
                } catch (Throwable t) {
                    logger.debug(t);
                }
                break;
                // On connect, the peer's own view of the ensemble config is read without a watch,
                // and the server id is copied from the first config entry whose name equals this
                // machine name exactly.
                case CONNECTED:
                case RECONNECTED:
                try {
                    org.apache.zookeeper.ZooKeeper zk = client.getZookeeperClient().getZooKeeper();
                    String cfg = new String(zk.getConfig(false, new Stat()));

                    entry.connected = true;

                    for (ZooKeeperMachineInfo zki : config.getMachineInfosFromConfig(cfg)) {
                        if (zki.getMachineName().equals(entry.machineName)) {
                            entry.machineId = zki.getMachineID();
                            break;
                        }
                    }
                } catch (Throwable th) {
                    logger.debug(th);
                }
                break;
                default:
                break;
            }
        }
    }

    /**
     * Subscribing here means listen can receive events before startMonitoring runs.
     */
    public ZooKeeperConnectionsListener(ZooKeeperConfig config) {
        this.config = config;
        NotificationManager.getInstance().subscribe(this);
    }

    @Override
    public void listen(ArcGISEvent e) {
        // Only the two machine stop and removal notifications are handled, and their JSON is just
        // printed to standard output.
        switch (e.getNotifications()) {
            case SERVER_MACHINE_STOPPED:
            case MACHINE_REMOVED_FROM_CLUSTER: {
                JSONObject json = e.toJSON();
                System.out.println(json.toString());
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns false at once when the first id is this site machine. Otherwise it sleeps 30 seconds
     * per later id until it reaches this machine's name. For ids [a, b, c] and own name c, it
     * sleeps at b and again at c, 60 seconds in all. It then defers if the config lists more than
     * one machine or configState sorts before the name.
     */
    private boolean shouldDefer(String[] ids, String siteMachineName, ZooKeeperConfig config, String cfg, String configState) {
        if (ids[0].equals(siteMachineName)) {
            return false;
        }

        for (int i = 1; i < ids.length; i++) {
            logger.debug(MESSAGES[1]);
            Uninterruptibles.sleepUninterruptibly(30, TimeUnit.SECONDS);
            if (siteMachineName.equals(ids[i])) {
                break;
            }
        }
        logger.debug(MESSAGES[0]);
        List sz = config.getMachineInfosFromConfig(cfg);
        return (sz.size() > 1) || (configState.compareTo(siteMachineName) < 0);
    }

    /**
     * Acts only when the config lists more than one site machine. It clears connected flags on a
     * snapshot of the entries, so the map lock is not held while the config is converted.
     */
    private synchronized void resetToSingleNodeCluster() throws Exception {
        if (config.getMySiteMachines().length > 1) {
            logger.debug(MESSAGES[28]);
            MachineEntry[] entries = null;
            synchronized (connections) {
                entries = connections.values().toArray(new MachineEntry[connections.size()]);
            }
            for (MachineEntry e : entries) {
                if (e.connected) {
                    e.connected = false;
                }
            }
            config.convertToSingleNodeCluster();
        }
    }

    /**
     * Reads the current config from the main client without setting a watch; any failure reads as
     * single-node.
     */
    private boolean isMultiNodeConfig() {
        try {
            String config = new String(this.zkClient.getZookeeperClient().getZooKeeper().getConfig(false, new Stat()));

            List machineInfos = this.config.getMachineInfosFromConfig(config);
            return machineInfos.size() > 1;
        } catch (Exception e) {
            logger.debug(e);
        }
        return false;
    }

    /**
     * Handles only LOST and RECONNECTED. On LOST it returns if the main client still reports a
     * connection. Otherwise it falls back to a single-node cluster and returns. If that fails, it
     * goes on only when loopGuard is set.
     */
    public void stateChanged(CuratorFramework client, ConnectionState newState) {
        if (stopped) {
            return;
        }

        switch (newState) {
        case LOST:
             if (this.zkClient.getZookeeperClient().isConnected()) {
                 return;
             }
             try {
                resetToSingleNodeCluster();
                return;
            } catch (Exception ex) {
                logger.debug(ex);

                if (!loopGuard) return;
            }
            break;
        case RECONNECTED:
              break;
        default:
              return;
        }

        logger.debug(MESSAGES[39]);
        // Peer connections are rebuilt only when the ensemble config lists more than one machine.
        if (isMultiNodeConfig()) {
            logger.debug(MESSAGES[38]);
            try {
                connectToSiteMachines();
            }
            catch (Exception e) {
                logger.debug(e);
            }
        }
        try
        {
            // ZooKeeper watches fire once, so this re-registers this object as the config watcher
            // after every reconnect.
            this.zkClient.getZookeeperClient().getZooKeeper().getConfig(this, new Stat());
        } catch (Exception e) {
            logger.debug(e);
        }
    }

    /** Removes the server with the given id from the ensemble while holding a cluster-wide lock. */
    private void removeMachineFromCluster(String machineId) {
        // Uses a separate short-lived client on the current connection string so the removal does
        // not depend on the main client's session. try-with-resources closes it on every path.
        try (CuratorFramework client = CuratorFrameworkFactory.newClient(zkClient.getZookeeperClient().getCurrentConnectionString(), new RetryOneTime(1000))) {
            client.start();
            // A timeout here does not throw; the code below then fails and lands in the outer
            // catch.
            client.blockUntilConnected(1, TimeUnit.SECONDS);
            InterProcessMutex mutex = null;
            try {
                mutex = new InterProcessMutex(client, MESSAGES[34]);
                // Cluster-wide mutex on a lock path, so only one process reconfigures at a time.
                // If the lock is not won within 10 seconds, the method returns without removing.
                if (!mutex.acquire(10, TimeUnit.SECONDS)) {
                    return;
                }
                logger.debug(MESSAGES[35] + machineId + MESSAGES[36]);
                org.apache.zookeeper.ZooKeeper zk = client.getZookeeperClient().getZooKeeper();
                String cfg = new String(zk.getConfig(false, new Stat()));
                logger.debug(MESSAGES[30] + cfg);
                // The server is removed only if the config text contains the MESSAGES[32] marker
                // followed by the id. Otherwise it is already gone and only a log line is written.
                if (cfg.contains(MESSAGES[32] + machineId)) {
                    logger.debug(machineId + MESSAGES[31]);
                    List<String> members = new ArrayList<>();
                    members.add(machineId);
                    ((ZooKeeperAdmin) zk).reconfigure(null, members, null, -1, new Stat());
                } else {
                    logger.debug(machineId + MESSAGES[33]);
                }
            } finally {
                // The lock is released only when this process holds it, so a timed-out acquire
                // never calls release.
                if ((mutex != null) && (mutex.isAcquiredInThisProcess()))
                    try {
                        mutex.release();
                    } catch (Exception e) {
                        logger.debug(e);
                    }
            }
        }
        catch (Throwable t)
        {
            logger.debug(t);
            // On any failure the id is instead dropped from the local config. Integer.parseInt
            // throws NumberFormatException for a null or non-numeric id, and that exception
            // escapes this catch.
            config.removeIDFromConfig(Integer.parseInt(machineId));
        }
    }

    /** Returns true when the machine's ZooKeeper cannot be reached. */
    private boolean isMachineUnreachable(MachineEntry entry)
    {
        // Starts as unreachable and is cleared only when the one-second connect wait and an
        // existence check on a known path both succeed.
        boolean shouldStop = true;
        String listenerConnectionString = entry.machineName + "" + config.getClientPort();
        try (CuratorFramework client = clientFactory.newClient(listenerConnectionString, 1000, 500, new RetryNTimes(1, 500))) {
            client.start();
            try {
                client.blockUntilConnected(1, TimeUnit.SECONDS);
                client.checkExists().forPath(MESSAGES[9]);
                shouldStop = false;
            } catch (Throwable t) {
                // any failure counts as unreachable
            }
        }
        return shouldStop;
    }

    /**
     * Synchronized on this instance, so the probe and any removal of one peer never overlap with
     * another reconnect. A reachable peer is only marked connected; its client is not replaced.
     */
    private synchronized void reconnectMachine(MachineEntry entry) {
        if (isMachineUnreachable(entry)) {
            entry.connected = false;
            logger.debug(entry.machineName + MESSAGES[40]);
            // The server id may still be null if no config read matched this entry.
            removeMachineFromCluster(entry.machineId);
            return;
        }
        entry.connected = true;
    }

    /**
     * Iterates the map without taking its lock; every caller already holds the connections
     * monitor.
     */
    private void logConnections() {
        StringBuffer sb = new StringBuffer();
        sb.append(MESSAGES[14]);
        for (MachineEntry me : connections.values()) {
            sb.append(me.toString());
            sb.append(MESSAGES[15]);
        }
        sb.append(MESSAGES[13]);
        logger.debug(sb.toString());
    }

    private void addConnection(MachineEntry me) {
        synchronized (connections) {
            logger.debug(MESSAGES[19] + me);
            // A second entry with the same lower-cased name replaces the first here without
            // closing its client, which is why creation goes through getOrCreateConnection's
            // check.
            connections.put(me.machineName.toLowerCase(), me);
            if (logger.getLevel() == Level.DEBUG)
                logConnections();
        }
    }

    /**
     * Java monitors are reentrant, so this can be called from code already holding the connections
     * lock.
     */
    private MachineEntry getConnection(String machineName) {
        logger.debug(MESSAGES[16] + machineName);
        synchronized (connections) {
            if (logger.getLevel() == Level.DEBUG) {
                logConnections();
            }
            return connections.get(machineName.toLowerCase());
        }
    }

    private MachineEntry getOrCreateConnection(String machineName, int clientPort) {
        // The lookup and the creation happen under one lock, so two threads cannot open duplicate
        // clients for the same name.
        synchronized (connections) {
            MachineEntry me = getConnection(machineName);
            if (me == null) {
                logger.debug(MESSAGES[29] + machineName);
                String listenerConnectionString = machineName + "" + clientPort;

                // Long-lived peer client: 30 s session timeout, 15 s connection timeout, and the
                // shared retry policy from startMonitoring.
                CuratorFramework db = clientFactory.newClient(listenerConnectionString, 30000, 15000, this.retryPolicy);

                db.start();
                db.getConnectionStateListenable().addListener(new ConnectionListener(machineName));

                me = new MachineEntry(machineName, db);
                addConnection(me);
            }
            return me;
        }
    }

    private void connectToSiteMachines() throws Exception {
        String serverMachineName = config.getMyMachineName();

        int clientPort = config.getClientPort();
        // This machine is skipped unless loopGuard is set; the name comparison is case-sensitive.
        // Each machine's failure is caught on its own, so one bad peer does not block the rest.
        for (String s : config.getMySiteMachines())
            if ((!s.equals(serverMachineName)) ||
                    (loopGuard)) {
                    try
                    {
                        getOrCreateConnection(s, clientPort);
                    } catch (Exception e) {
                        logger.debug(e);
                    }
                }
    }

    /**
     * Idempotent. stopped is set first, so callbacks arriving during teardown return early.
     * Entries are snapshotted and the map cleared under its lock, then clients are closed outside
     * it. The monitor thread exits after its current one-minute sleep.
     */
    synchronized public void stopMonitoring() {
        if (stopped) {
            return;
        }
        logger.debug(MESSAGES[4]);
        stopped = true;

        if (this.childrenCache != null) {
            IOUtils.closeQuietly(this.childrenCache);
            this.childrenCache = null;
            logger.debug(MESSAGES[5]);
        }

        if (this.nodeCache != null) {
            IOUtils.closeQuietly(this.nodeCache);
            this.nodeCache = null;
            logger.debug(MESSAGES[7]);
        }

        MachineEntry[] meList = null;
        synchronized (this.connections) {
            meList = this.connections.values().toArray(new MachineEntry[this.connections.size()]);
            this.connections.clear();
            logger.debug(MESSAGES[2]);
        }
        if (meList != null) {
            for (MachineEntry entry : meList) {
                logger.debug(MESSAGES[3] + entry.toString());
                closeConnection(entry);
            }
            logger.debug(MESSAGES[6]);
        }

        logger.debug(MESSAGES[8]);
        try {
            config.closeZkClientConnection();
        } catch (Throwable t) {
            logger.debug(t);
        }
    }

    private void closeConnection(MachineEntry entry) {
        logger.debug(MESSAGES[37] + entry);
        IOUtils.closeQuietly(entry.curator);
    }

    /**
     * Runs entirely under the connections lock. It syncs the map with the ensemble config: ids are
     * updated, missing peers get clients, and entries that are neither in the config nor
     * registered server machines are closed.
     */
    private void refreshMachineConnections() throws Exception {
        synchronized (this.connections) {
            if (logger.getLevel() == Level.DEBUG) {
                logger.debug(MESSAGES[18]);
                logConnections();
            }
            String config = null;

            // A fresh client on the config's own main client is used, because startMonitoring
            // calls this before this.zkClient is assigned. Passing this as watcher arms the config
            // watch that drives process.
            try (CuratorFramework db = clientFactory.newClient(this.config.getZkClient().getZookeeperClient().getCurrentConnectionString(), 30000, 5000, new RetryNTimes(5, 2000))) {
                db.start();
                db.blockUntilConnected(1, TimeUnit.SECONDS);
                config = new String(db.getZookeeperClient().getZooKeeper().getConfig(this, new Stat()));
            }

            // Each listed machine other than this one ends up with an entry that carries its
            // server id; this machine is never added here.
            List<ZooKeeperMachineInfo> zki = this.config.getMachineInfosFromConfig(config);
            Set<String> leftoverConnectionKeys = new TreeSet<>();
            for (ZooKeeperMachineInfo z : zki) {
                leftoverConnectionKeys.add(z.getMachineName().toLowerCase());
                MachineEntry me = getConnection(z.getMachineName());
                if (me != null) {
                    me.machineId = z.getMachineID();
                } else if (!z.getMachineName().equalsIgnoreCase(this.config.getMyMachineName())) {
                    MachineEntry newEntry = getOrCreateConnection(z.getMachineName(), this.config.getClientPort());
                    newEntry.machineId = z.getMachineID();
                }
            }

            // The keys are copied so entries can be removed from the map during the loop without a
            // ConcurrentModificationException.
            Set<String> machineIDs = new TreeSet<>(this.connections.keySet());

            Set<String> serverNames = getServerMachineNames();
            for (String s : machineIDs) {
                // Example: keys {a, b, c}, config lists A, server machines {B}. a stays because it
                // is listed, b stays because the server set ignores case, and only c is removed
                // and closed.
                if ((!leftoverConnectionKeys.contains(s.toLowerCase())) &&
                (!serverNames.contains(s))) {
                   MachineEntry me = this.connections.remove(s);
                   closeConnection(me);
                }
            }
            if (logger.getLevel() == Level.DEBUG) {
                logger.debug(MESSAGES[17]);
                logConnections();
            }
        }
    }

    private Set<String> getServerMachineNames() throws AdminException {
        SiteManager sm = SiteManager.getInstance();
        ServerMachine[] machines = sm.getServerMachineManager().getAllServerMachines();
        // Case-insensitive ordering makes contains ignore case. A null machine array gives an
        // empty set.
        Set<String> serverNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        if (machines != null) {
            for (ServerMachine machine : machines)
                serverNames.add(machine.getMachineName());
        }
        return serverNames;
    }

    /**
     * Up to five attempts back to back with no delay. Only each failure's message is logged, and
     * after the fifth the method returns quietly.
     */
    private void refreshWithRetries() {
        for (int i = 0; i < 5; i++) {
            try {
                refreshMachineConnections();
                return;
            } catch (Exception e) {
                logger.debug(e.getMessage());
            }
        }
    }

    /**
     * Order matters. Peers are connected and synced first, then both nodes are ensured to exist
     * and the state is written. Then the caches are started, the listener is registered, the
     * config watch is armed, and the monitor thread starts. Any throwable is logged, leaving
     * whatever steps already ran in place.
     */
    public void startMonitoring(CuratorFramework zkClient, String zkPlatforServiceID)
    {
        this.stopped = false;
        this.retryPolicy = new RetryNTimes(2, 1000);
        try
        {
            connectToSiteMachines();

            refreshWithRetries();

            this.zkClient = zkClient;
            try {
                Stat stat = zkClient.checkExists().forPath(MESSAGES[23]);
                if (stat == null) {
                    zkClient.create().creatingParentsIfNeeded().forPath(MESSAGES[24]);
                }
            }
            catch (Throwable t) {
                logger.debug(t);
            }

            // The children cache gets its listener now but is started only after the node cache
            // has loaded its first data.
            this.childrenCache = new PathChildrenCache(zkClient, MESSAGES[21], false);
            this.childrenCache.getListenable().addListener(this);

            try {
                Stat stat = zkClient.checkExists().forPath(MESSAGES[22]);
                if (stat == null) {
                    zkClient.create().creatingParentsIfNeeded().forPath(MESSAGES[25]);
                }
                State state = SiteManager.getInstance().getConfigStore().getPlatformServiceStatus(zkPlatforServiceID);
                // The platform service status from the config store is written as UTF-8 into the
                // state node that the node cache watches.
                zkClient.setData().forPath(MESSAGES[26], state.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Throwable t) {
                logger.debug(t);
            }

            this.nodeCache = new NodeCache(this.zkClient, MESSAGES[20]);
            this.nodeCache.getListenable().addListener(new StateNodeListener());

            // Passing true builds the initial data before returning, so a stopped state already
            // present is seen at start.
            this.nodeCache.start(true);

            this.childrenCache.start();

            this.zkClient.getConnectionStateListenable().addListener(this);

            this.zkClient.getZookeeperClient().getZooKeeper().getConfig(this, new Stat());

            // The loop checks stopped only after each one-minute sleep; retryDown is true here, so
            // dead peer clients get replaced.
            Thread t = new Thread(new Runnable() {
                public void run() {
                    while (!stopped) {
                        Uninterruptibles.sleepUninterruptibly(1L, TimeUnit.MINUTES);
                        try {
                            checkConnections(true);
                        } catch (Throwable t) {
                            logger.debug(t);
                        }
                    }
                }
            });
            t.setName(MESSAGES[27]);
            t.start();
        } catch (Throwable t) {
            logger.debug(t);
        }
    }

    /**
     * Re-arms the config watch through a successful getConfig. It tries up to 10 times, 5 seconds
     * apart, about 50 seconds at worst, and with loopGuard it gives up after the first failure.
     */
    private void pingZooKeeper()
    {
        for (int i = 0; i < 10; i++)
            try {
                this.zkClient.getZookeeperClient().getZooKeeper().getConfig(this, new Stat());
                return;
            } catch (Exception e) {
                Uninterruptibles.sleepUninterruptibly(5L, TimeUnit.SECONDS);
                if (loopGuard)
                    break;
            }
    }

    private String getConnectionString(MachineEntry me) {
        return me.machineName + "" + this.config.getClientPort();
    }

    /**
     * First, when retryDown is set, each disconnected peer client is swapped for a new one. Then a
     * quick probe client reads the config and opens clients for listed peers missing from the map.
     * Synchronized on this instance.
     */
    private synchronized void checkConnections(boolean retryDown) {
        MachineEntry[] clones = null;
        synchronized (connections) {
            clones = this.connections.values().toArray(new MachineEntry[this.connections.size()]);
        }
        if (clones != null) {
            for (MachineEntry entry : clones) {
                if ((!entry.curator.getZookeeperClient().isConnected()) && (retryDown))
                {
                    String listenerConnectionString = getConnectionString(entry);
                    // The replacement is started and given its own listener before the old client
                    // is closed and swapped in, so the entry always points at a started client.
                    CuratorFramework cf = clientFactory.newClient(listenerConnectionString, 30000, 15000, this.retryPolicy);

                    cf.start();
                    cf.getConnectionStateListenable().addListener(new ConnectionListener(entry.machineName));

                    entry.curator.close();
                    entry.curator = cf;
                }
            }
        }

        // Short-lived probe with 1 s session and 0.5 s connection timeouts and a single retry, so
        // a dead ensemble costs seconds, not minutes.
        try (CuratorFramework db = clientFactory.newClient(getZkConfig().getZkClient().getZookeeperClient().getCurrentConnectionString(), 1000, 500, new RetryNTimes(1, 500)))
        {
            db.start();
            db.blockUntilConnected(1, TimeUnit.SECONDS);
            String config = new String(db.getZookeeperClient().getZooKeeper().getConfig(false, new Stat()));

            List<ZooKeeperMachineInfo> zki = getZkConfig().getMachineInfosFromConfig(config);

            for (ZooKeeperMachineInfo z : zki) {
                if (z.getMachineName().equals(this.config.getMyMachineName())) {
                    continue;
                }
                // The map keys are lower-cased, so a mixed-case name misses this check.
                // getOrCreateConnection then finds the existing entry without case, so no
                // duplicate is created.
                if (!this.connections.containsKey(z.getMachineName()))
                    getOrCreateConnection(z.getMachineName(), this.config.getClientPort());
            }
        }
        catch (Throwable t)
        {
            logger.debug(t);
        }
    }

    @Override
    public void process(WatchedEvent event)
    {
        if (stopped) {
            return;
        }

        // With loopGuard unset, a Disconnected event only pings to re-arm the watch and returns.
        // With loopGuard set, it falls through to handling by event type.
        switch (event.getState()) {
            case Disconnected:
                if (loopGuard)
                {
                    break;
                }
                pingZooKeeper();
                return;
            default:
                break;
        }
        switch (event.getType()) {
            case NodeChildrenChanged:
            case NodeDataChanged:
                // A config change syncs peers and then only adds missing clients; retryDown is
                // false, so existing clients are not replaced here.
                refreshWithRetries();
                checkConnections(false);
                break;
            default:
                break;
        }
        // The watch has fired and is gone, so it is set again.
        pingZooKeeper();
    }

    @Override
    public void childEvent(CuratorFramework client, PathChildrenCacheEvent event)
        throws Exception
    {
        if (stopped)
            return;
        switch (event.getType()) {
            case CHILD_ADDED:
            case CHILD_UPDATED:
            try
            {
                String machinePath = event.getData().getPath();
                // The last path segment is the machine name; a path like /a/b/m1 gives m1. This
                // machine's own node is ignored.
                String machineName = machinePath.substring(machinePath.lastIndexOf('/') + 1);
                if (machineName.equals(this.config.getMyMachineName()))
                    break;
                MachineEntry entry = getConnection(machineName);
                State configState = this.config.getConfigState();
                // While the config is not stopped or stopping, a known peer's update triggers a
                // reachability probe. Otherwise the event stops monitoring and shuts the config
                // down.
                if ((!State.STOPPED.equals(configState)) &&
                        (!State.STOPPING.equals(configState))) {
                    if (entry != null)
                        reconnectMachine(entry);
                }
                else {
                    logger.debug(MESSAGES[10] + event.getType().toString() + MESSAGES[12]);
                    stopMonitoring();
                    logger.debug(MESSAGES[11]);
                    this.config.shutdown();
                }

                if (entry != null)
                    entry.lastSeen = System.currentTimeMillis();
            } catch (Throwable t) {
                logger.debug(t);
            }
            break;
            default:
            break;
        }
    }

    /**
     * Also used internally by checkConnections to reach the main client's connection string.
     */
    public ZooKeeperConfig getZkConfig()
    {
        return this.config;
    }
}
