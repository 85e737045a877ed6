/*
 * Builds a fresh connection on every getConn and closes it on either release, so nothing is held
 * and destroy has nothing to do; initialize must store the configuration before the first getConn.
 */
package cn.syveto.search.core.net.pool;

import cn.syveto.search.core.conf.SearchConfig;
import cn.syveto.search.core.net.control.BaseConn;

/**
 * 不使用连接池：每次取连接都新建一个，归还时关闭
 */
public class NoPool<T extends BaseConn> implements ConnPool<T> {

	ConnBuilder<T> builder;
	SearchConfig cfg;

	public NoPool(ConnBuilder<T> builder) {
		this.builder = builder;
	}

	public void initialize(SearchConfig cfg) {
		this.cfg = cfg;
	}

	public T getConn() throws Exception {
		return builder.build(cfg);
	}

	public void releaseConn(T conn) {
		conn.close();
	}

	public void releaseConn(T conn, Exception ex) {
		conn.close();
	}

	public void destroy() {
	}
}
