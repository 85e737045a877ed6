/*
 * Makes a new PrismConn from the given SearchConfig on every build call, for users of ConnBuilder.
 */
package cn.syveto.search.prism.net;

import cn.syveto.search.core.conf.SearchConfig;
import cn.syveto.search.core.net.pool.ConnBuilder;

public class PrismConnBuilder implements ConnBuilder<PrismConn> {

	public PrismConn build(SearchConfig cfg) {
		return new PrismConn(cfg);
	}
}
