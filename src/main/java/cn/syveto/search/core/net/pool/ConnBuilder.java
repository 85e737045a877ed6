/*
 * Creates one connection from configuration; the pools call it whenever they need a new
 * connection.
 */
package cn.syveto.search.core.net.pool;

import cn.syveto.search.core.conf.SearchConfig;

/**
 * 按配置建立一个连接
 */
public interface ConnBuilder<T> {

	T build(SearchConfig cfg) throws Exception;
}
