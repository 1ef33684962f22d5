package com.esri.arcgis.discovery.admin.system.platformservices.zookeeper;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.system.platformservices.ZooKeeper;
import com.esri.arcgis.discovery.util.AGSIPUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.retry.RetryNTimes;

/**
 * The configuration of the ZooKeeper server on this machine: its properties file, which lists
 * the site's machines as {@code server.<id>=<host>:<peer port>:<election port>;<client port>},
 * and its {@code myid} file; and the clients that talk to it.
 */
public class ZooKeeperConfig {
	private static final String SERVER_PREFIX = "server.";
	/**
	 * Both timeouts are in milliseconds: 30 s for the session and 5 s to connect. They apply to
	 * every Curator client this class makes.
	 */
	private static final int SESSION_TIMEOUT = 30000;
	private static final int CONNECTION_TIMEOUT = 5000;

	private final Path configFile;
	private final Path myIdFile;
	private final Path dataDir;
	private final int clientPort;
	private final ZooKeeper zooKeeper;
	private CuratorFramework zkClient;

	public ZooKeeperConfig(Path configFile, Path myIdFile, Path dataDir, int clientPort, ZooKeeper zooKeeper) {
		this.configFile = configFile;
		this.myIdFile = myIdFile;
		this.dataDir = dataDir;
		this.clientPort = clientPort;
		this.zooKeeper = zooKeeper;
	}

	public int getClientPort() {
		return clientPort;
	}

	public String getMyMachineName() {
		return AGSIPUtil.getFQLocalHost();
	}

	/**
	 * @return the names of the site's machines
	 */
	public String[] getMySiteMachines() throws AdminException {
		ServerMachine[] machines = SiteManager.getInstance().getServerMachineManager().getAllServerMachines();
		String[] names = new String[machines.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = machines[i].getMachineName();
		}
		return names;
	}

	public State getConfigState() throws AdminException {
		return zooKeeper.getConfigState();
	}

	public String getMyID() throws IOException {
		// The value is trimmed, so a trailing newline in the file is not part of the id.
		return new String(Files.readAllBytes(myIdFile), StandardCharsets.UTF_8).trim();
	}

	private void writeMyID(int id) throws IOException {
		// The folder may not exist yet when the first id is written.
		Files.createDirectories(myIdFile.getParent());
		Files.write(myIdFile, String.valueOf(id).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Takes the next id, as when the ensemble holds the current one already.
	 */
	public void incrementMyid() throws IOException {
		// For example, id 3 becomes 4. A file that does not hold an integer fails with
		// NumberFormatException.
		writeMyID(Integer.parseInt(getMyID()) + 1);
	}

	private String serverLine(String host) {
		// For example, host m1 with peer port 2888, election port 3888 and client port 2181 gives
		// m1:2888:3888;2181.
		return host + ":" + zooKeeper.getPeerPort() + ":" + zooKeeper.getLeaderElectionPort() + ";" + clientPort;
	}

	/**
	 * @return this machine's line of the ensemble's configuration
	 */
	public String getMyConfigLine() throws IOException {
		// The id file is read on each call, so a changed id shows at once.
		return SERVER_PREFIX + getMyID() + "=" + serverLine(getMyMachineName());
	}

	/**
	 * @return the machines, and their ids, that the lines of the configuration list
	 */
	public List<ZooKeeperMachineInfo> getMachineInfosFromConfig(String config) {
		List<ZooKeeperMachineInfo> infos = new ArrayList<ZooKeeperMachineInfo>();
		// \R splits on any line break, so files with CRLF line ends read the same.
		for (String line : config.split("\\R")) {
			line = line.trim();
			int equals = line.indexOf('=');
			// The search starts from '=' so that colons in the key are skipped. With no '=' the
			// start is -1, which searches from 0, and the check below rejects the line.
			int colon = line.indexOf(':', equals);
			if (line.startsWith(SERVER_PREFIX) && equals > 0 && colon > equals) {
				// For example, server.2=m2:2888:3888;2181 gives host m2 and id 2.
				infos.add(new ZooKeeperMachineInfo(line.substring(equals + 1, colon),
						line.substring(SERVER_PREFIX.length(), equals)));
			}
		}
		return infos;
	}

	private CommentedProperties load() throws IOException {
		CommentedProperties properties = new CommentedProperties();
		// A missing file fails with an IOException rather than giving empty settings.
		try (InputStream in = new FileInputStream(configFile.toFile())) {
			properties.load(in);
		}
		return properties;
	}

	private void store(CommentedProperties properties) throws IOException {
		// The folder is made first, since on the first write it may not exist.
		Files.createDirectories(configFile.getParent());
		try (OutputStream out = new FileOutputStream(configFile.toFile())) {
			properties.store(out, null);
		}
	}

	/**
	 * Writes the server's first configuration, with this machine alone in the ensemble.
	 */
	public void createZooKeeperProperties() throws IOException {
		Files.createDirectories(dataDir);
		// The first machine always takes id 1, the same id as the only server line written below.
		writeMyID(1);
		CommentedProperties properties = new CommentedProperties();
		// tickTime is in milliseconds, and initLimit and syncLimit count ticks. That gives a
		// follower 20 s to connect and 10 s to stay in sync.
		properties.add("tickTime", "2000");
		properties.add("initLimit", "10");
		properties.add("syncLimit", "5");
		properties.add("dataDir", dataDir.toString());
		// With standaloneEnabled off, a one-machine ensemble stays in quorum mode, so machines can
		// join later by reconfiguration.
		properties.add("standaloneEnabled", "false");
		properties.add("reconfigEnabled", "true");
		properties.add(SERVER_PREFIX + "1", serverLine(getMyMachineName()));
		store(properties);
	}

	/**
	 * Writes this machine's line anew, with its current ports.
	 *
	 * @param running whether the server runs already (its ensemble then changes by reconfiguration)
	 */
	public void updateZooKeeperProperties(boolean running) throws IOException {
		CommentedProperties properties = load();
		// The old line is dropped before the new one is added, so the key is written once.
		properties.delete(SERVER_PREFIX + getMyID());
		properties.add(SERVER_PREFIX + getMyID(), serverLine(getMyMachineName()));
		store(properties);
	}

	/**
	 * Takes a machine's line out of the configuration.
	 */
	public void removeIDFromConfig(int id) {
		try {
			CommentedProperties properties = load();
			properties.delete(SERVER_PREFIX + id);
			store(properties);
		} catch (IOException e) {
			// IOException is wrapped as unchecked, so callers need not declare it; a missing file
			// also ends up here.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Leaves only this machine in the configuration.
	 *
	 * @return whether other machines were taken out
	 */
	public boolean convertToSingleNodeCluster() throws IOException {
		CommentedProperties properties = load();
		boolean changed = false;
		for (String key : properties.stringPropertyNames()) {
			// The id file is read on each pass, and this machine's own line is the only one kept.
			if (key.startsWith(SERVER_PREFIX) && !key.equals(SERVER_PREFIX + getMyID())) {
				properties.delete(key);
				changed = true;
			}
		}
		// The file is written even when nothing was removed.
		store(properties);
		return changed;
	}

	/**
	 * @return a started client of the ZooKeeper server on this machine
	 */
	public synchronized CuratorFramework getZkClient() {
		// The client is made once and kept until closeZkClientConnection. Synchronized so that two
		// threads never each make and start a client.
		if (zkClient == null) {
			// The retry policy allows 5 retries, 1 s apart.
			zkClient = ZooKeeper.cfcFactory.newClient("localhost:" + clientPort, SESSION_TIMEOUT, CONNECTION_TIMEOUT,
					new RetryNTimes(5, 1000));
			zkClient.start();
		}
		return zkClient;
	}

	/**
	 * @return a client, not started, of the other machines' ZooKeeper servers, or {@code null}
	 *         if this machine is alone in the site
	 */
	public CuratorFramework getExternalConnectionForReconfig() {
		StringBuilder connectString = new StringBuilder();
		try {
			for (String machine : getMySiteMachines()) {
				if (!AGSIPUtil.isHostIdentical(machine, getMyMachineName())) {
					// The result names only the other machines, for example m2:2181,m3:2181.
					connectString.append(connectString.length() > 0 ? "," : "").append(machine).append(':')
							.append(clientPort);
				}
			}
		} catch (AdminException e) {
			// A site that cannot be read is treated as one with no other machine.
			return null;
		}
		// The caller starts and closes this client; it is not kept here.
		return connectString.length() == 0 ? null
				: ZooKeeper.cfcFactory.newClient(connectString.toString(), SESSION_TIMEOUT, CONNECTION_TIMEOUT,
						new RetryNTimes(5, 1000));
	}

	public synchronized void closeZkClientConnection() {
		if (zkClient != null) {
			zkClient.close();
			// Cleared so that the next getZkClient makes and starts a new client.
			zkClient = null;
		}
	}

	public void shutdown() {
		closeZkClientConnection();
	}
}
