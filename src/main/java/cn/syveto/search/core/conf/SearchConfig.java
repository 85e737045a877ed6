/*
 * Wraps a Properties object and reads typed values from it, trimming each value before parsing.
 */
package cn.syveto.search.core.conf;

import java.util.Properties;

/**
 * 客户端配置
 */
public class SearchConfig {

	protected Properties props;

	public SearchConfig(Properties props) {
		this.props = props;
	}

	public Properties getProps() {
		return props;
	}

	public boolean getPropertyOfboolean(String key) {
		// A missing key counts as false, as does any text other than true in any letter case.
		return Boolean.parseBoolean(props.getProperty(key, "false").trim());
	}

	public int getPropertyOfint(String key) {
		// A missing key makes getProperty return null and trim throw NullPointerException; text
		// that is not a number throws NumberFormatException.
		return Integer.parseInt(props.getProperty(key).trim());
	}

	public long getPropertyOflong(String key) {
		return Long.parseLong(props.getProperty(key).trim());
	}

	public String getSockIp() {
		return props.getProperty("system.net.sock.ip");
	}

	public int getQuerySockPort() {
		return getPropertyOfint("system.net.sock.query.port");
	}
}
