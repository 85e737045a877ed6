/*
 * Hands out and takes back connections; initialize comes before getConn, and each borrowed
 * connection goes back through one of the two releaseConn forms.
 */
package cn.syveto.search.core.net.pool;

import cn.syveto.search.core.conf.SearchConfig;
import cn.syveto.search.core.net.control.BaseConn;

/**
 * 连接池
 */
public interface ConnPool<T extends BaseConn> {

	void initialize(SearchConfig cfg) throws Exception;

	T getConn() throws Exception;

	/**
	 * 归还可以再用的连接
	 */
	void releaseConn(T conn) throws Exception;

	/**
	 * 连接出错：关闭它，不再使用
	 */
	void releaseConn(T conn, Exception ex) throws Exception;

	void destroy();
}
