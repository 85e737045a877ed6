/*
 * Adds nothing to BaseConn; it only gives PRISM connections their own type for PrismConnBuilder.
 */
package cn.syveto.search.prism.net;

import cn.syveto.search.core.conf.SearchConfig;
import cn.syveto.search.core.net.control.BaseConn;

/**
 * 到 PRISM 服务器的连接
 */
public class PrismConn extends BaseConn {

	public PrismConn(SearchConfig cfg) {
		super(cfg);
	}
}
