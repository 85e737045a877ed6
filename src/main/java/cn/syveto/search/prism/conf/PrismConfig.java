/*
 * Loads defaults from prism.properties on the classpath and lets a caller's Properties replace
 * matching keys, as the example does with the query port.
 */
package cn.syveto.search.prism.conf;

import cn.syveto.search.core.conf.SearchConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * PRISM 客户端配置，默认值来自 classpath 中的 prism.properties
 */
public class PrismConfig extends SearchConfig {

	public PrismConfig() throws IOException {
		super(new Properties());
		InputStream in = PrismConfig.class.getResourceAsStream("/prism.properties");
		try {
			props.load(in);
		} finally {
			in.close();
		}
	}

	/**
	 * 给定的配置覆盖默认值
	 */
	public PrismConfig(Properties over) throws IOException {
		// The defaults load first so that putAll lets the given keys win.
		this();
		props.putAll(over);
	}
}
