/*
 * Adapts a ConnBuilder to a commons-pool2 GenericObjectPool. The constructor only fills in the
 * pool settings. initialize builds the pool with a factory that creates connections through the
 * builder and closes them when they are destroyed. The remaining methods forward to borrow,
 * return, invalidate and close. initialize must run before getConn.
 */
package cn.syveto.search.core.net.pool;

import cn.syveto.search.core.conf.SearchConfig;
import cn.syveto.search.core.net.control.BaseConn;
import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import java.time.Duration;

/**
 * 基于 commons-pool2 的连接池。每个 pulse 关闭空闲超过 idleRemoveDelay 的连接。
 */
public class ISearchConnPool<T extends BaseConn> implements ConnPool<T> {

	ConnBuilder<T> builder;
	GenericObjectPoolConfig<T> pcfg = new GenericObjectPoolConfig<T>();
	GenericObjectPool<T> pool;

	public ISearchConnPool(ConnBuilder<T> builder, int maxActive, int maxIdle, long maxWaitMs,
			int idleRemoveDelaySeconds, long pulseMs) {
		this.builder = builder;
		// maxActive caps borrowed plus idle connections; once that cap is reached, borrowObject
		// waits up to maxWaitMs and then throws.
		pcfg.setMaxTotal(maxActive);
		pcfg.setMaxIdle(maxIdle);
		pcfg.setMaxWait(Duration.ofMillis(maxWaitMs));
		pcfg.setMinEvictableIdleDuration(Duration.ofSeconds(idleRemoveDelaySeconds));
		// The evictor runs every pulseMs and closes connections that have been idle for at least
		// idleRemoveDelaySeconds; a pulse of zero or less turns it off.
		pcfg.setTimeBetweenEvictionRuns(Duration.ofMillis(pulseMs));
	}

	public void initialize(final SearchConfig cfg) {
		pool = new GenericObjectPool<T>(new BasePooledObjectFactory<T>() {
			public T create() throws Exception {
				return builder.build(cfg);
			}

			public PooledObject<T> wrap(T conn) {
				return new DefaultPooledObject<T>(conn);
			}

			public void destroyObject(PooledObject<T> p) {
				// Closing the socket here covers invalidation, eviction and pool close alike.
				p.getObject().close();
			}
		}, pcfg);
	}

	public T getConn() throws Exception {
		return pool.borrowObject();
	}

	public void releaseConn(T conn) {
		pool.returnObject(conn);
	}

	public void releaseConn(T conn, Exception ex) throws Exception {
		// The exception is not inspected; any failure removes the connection from the pool for
		// good.
		pool.invalidateObject(conn);
	}

	public void destroy() {
		pool.close();
	}
}
