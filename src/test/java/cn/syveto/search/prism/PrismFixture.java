/*
 * Starts PrismServer instances on free loopback ports and builds PrismClient objects on them.
 * client() is synchronized and makes its server and client only once, keeping port so a second
 * client can reach the same server. client(version) starts a new server on every call, which
 * nothing here stops.
 */
package cn.syveto.search.prism;

import cn.syveto.search.prism.conf.PrismConfig;
import prism.PrismServer;

import java.util.Properties;

/**
 * The PRISM stand-in on a free port, and a client on it, shared by the tests.
 */
public class PrismFixture {

	static PrismClient client;
	static int port;

	public static PrismConfig config(int port, boolean pool) throws Exception {
		Properties p = new Properties();
		p.setProperty("system.net.sock.query.port", String.valueOf(port));
		p.setProperty("system.net.sock.query.pool.enable", String.valueOf(pool));
		return new PrismConfig(p);
	}

	/** A client on a new stand-in that reports this version. */
	public static PrismClient client(int version) throws Exception {
		return new PrismClient(config(new PrismServer(0, version).getPort(), false));
	}

	public static synchronized PrismClient client() throws Exception {
		if (client == null) {
			port = new PrismServer(0, PrismServer.VERSION).getPort();
			client = new PrismClient(config(port, false));
		}
		return client;
	}
}
