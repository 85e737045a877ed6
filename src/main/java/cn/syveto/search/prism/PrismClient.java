/*
 * Client for a PRISM server that holds stored queries, runs documents against them and builds word
 * clouds, with all traffic going through pooled PrismConn connections. Construction builds the
 * pool and, by default, opens the system: it tests the connection, reads the feed info and loads
 * the database schema. Each public operation comes in two forms: a conn-taking overload that does
 * the work through AskQuery or AskPrism, and a wrapper that borrows a connection, calls that
 * overload and returns the connection, passing along any exception it caught. The cached schema
 * acts as the open flag: operations that change or run queries refuse to work while it is null.
 */
package cn.syveto.search.prism;

import cn.syveto.search.core.ISearchException;
import cn.syveto.search.core.SearchBase;
import cn.syveto.search.core.conf.SearchConfig;
import cn.syveto.search.core.conf.SpecialIdxParser;
import cn.syveto.search.core.db.Schema;
import cn.syveto.search.core.doc.Doc;
import cn.syveto.search.core.exception.NoDBException;
import cn.syveto.search.core.exception.SysConnectionException;
import cn.syveto.search.core.net.control.AskQuery;
import cn.syveto.search.core.net.control.BaseConn;
import cn.syveto.search.core.net.pool.ConnPool;
import cn.syveto.search.core.net.pool.ISearchConnPool;
import cn.syveto.search.core.net.pool.NoPool;
import cn.syveto.search.core.query.request.BaseRequest;
import cn.syveto.search.core.query.request.CritHeader;
import cn.syveto.search.core.query.response.WordCloudResponse;
import cn.syveto.search.prism.conf.PrismConfig;
import cn.syveto.search.prism.net.AskPrism;
import cn.syveto.search.prism.net.PrismConn;
import cn.syveto.search.prism.net.PrismConnBuilder;
import cn.syveto.search.prism.query.DocMatched;

import java.util.List;

/**
 * This class is a entrance of all query API of PRISM which can do some work
 * such as adding a query to PRISM 、wordcloud 、doc run、change working mode
 * from edit mode to work mode. See methods of SearchBase if you want do some
 * common work , for that is in SearchBase.
 */
public class PrismClient extends SearchBase {

	/**
	 * Static and read by every constructor call; when false, the constructor skips open(), so
	 * neither feed info nor schema is loaded during construction.
	 */
	public static boolean open_on_create = true;

	// 连接池
	private ConnPool<PrismConn> pconn_pool = null;

	/**
	 * prism 支持的版本
	 */
	public static final int Prism_Version_Support = 109;

	/**
	 * 系统运行模式:编辑模式，建立检索的信息
	 */
	public static final int EDIT_MODE = 1;

	/**
	 * 系统运行模式:工作模式，进行实时分析
	 */
	public static final int WORK_MODE = 2;

	/**
	 * 运行模式的文本形式
	 */
	public static final String Mode_Names[] = { null, "EDIT_MODE", "WORK_MODE" };

	/**
	 * 创建检索系统客户端
	 * 
	 * @param conf
	 *            客户端配置
	 * @throws Exception
	 *             连接错误时抛出异常
	 */
	public PrismClient(PrismConfig conf) throws Exception {
		// cfg is set first because the pool setup and the later SpecialIdxParser both read it.
		cfg = conf;
		// The pool must exist before open(), which borrows its first connection from it.
		this.init_PrismConnPool(cfg);

		if (open_on_create) {
			this.open();
		}

		this.sparser = new SpecialIdxParser(cfg.getProps());
	}

	private void init_PrismConnPool(SearchConfig cfg) throws Exception {
		// When pooling is disabled, NoPool is used with the same builder; the pulse setting is
		// given in seconds and converted to milliseconds, e.g. 30 becomes 30000.
		if (cfg.getPropertyOfboolean("system.net.sock.query.pool.enable")) {
			pconn_pool = new ISearchConnPool<PrismConn>(new PrismConnBuilder(),
					cfg.getPropertyOfint("system.net.sock.query.pool.maxActive"),
					cfg.getPropertyOfint("system.net.sock.query.pool.maxIdle"),
					cfg.getPropertyOflong("system.net.sock.query.pool.maxWait.ms"),
					cfg.getPropertyOfint("system.net.sock.query.pool.idleRemoveDelay.second"),
					cfg.getPropertyOflong("system.net.sock.query.pool.pulse.second") * 1000L);
		} else {
			pconn_pool = new NoPool<PrismConn>(new PrismConnBuilder());
		}
		// Both pool kinds are initialized with the full config, so pool-specific settings are read
		// there as well.
		pconn_pool.initialize(cfg);
	}

	public void destroy() {
		// After this the pool is gone; further calls that borrow a connection depend on how the
		// destroyed pool behaves.
		pconn_pool.destroy();
		log.info("prism api destory");
	}

	/**
	 * 从连接池获取连接
	 * 
	 * @return 连接
	 * @throws Exception
	 */
	public PrismConn openConn() throws Exception {
		return pconn_pool.getConn();
	}

	/**
	 * 将连接归还连接池
	 * 
	 * @param conn
	 * @throws Exception
	 */
	public void closeConn(PrismConn conn) throws Exception {
		pconn_pool.releaseConn(conn);
	}

	/**
	 * 打开服务器建立链接
	 * 
	 * @throws SysConnectionException
	 *             打开链接时出现错误产生的异常
	 */
	protected void open() throws Exception {
		log.info("Opening system .");

		// Each failure path below releases the connection together with the exception, so the pool
		// can treat that connection as failed instead of reusing it as healthy.
		PrismConn conn = pconn_pool.getConn();
		try {
			testServerConnection(conn);
		} catch (Exception ex) {
			pconn_pool.releaseConn(conn, ex);
			log.error("open system error : " + ex.getMessage());
			// A failed connection test is rethrown as SysConnectionException carrying only the
			// original message.
			throw new SysConnectionException(ex.getMessage());
		}

		try {
			// Feed info must be read before descDb, because the schema request needs the charset
			// it carries.
			readFeedInfo(conn);
		} catch (Exception ex) {
			pconn_pool.releaseConn(conn, ex);
			throw ex;
		}

		try {
			this.schema = this.descDb(conn);
		} catch (Exception ex) {
			pconn_pool.releaseConn(conn, ex);
			log.warn("open system warn(descDb()): " + ex.getMessage());
			// A schema failure does not abort opening: the client is still built with a null
			// schema, and schema-guarded calls throw NoDBException until descDb() succeeds.
			return;
		}

		pconn_pool.releaseConn(conn);
		log.info("System has been opened.");
	}

	/**
	 * 到服务器获取数据库的结构,对象只保留该结构，该方法取schema不更新 schema只需获取一次，其本声明了数据库的结构，分类的数量等。<br>
	 * 
	 * @return 返回数据库结构 <br>
	 * @throws Exception
	 *             其它异常
	 */
	public Schema descDb() throws Exception {
		// The schema is fetched once and then cached; later calls return the cached object without
		// contacting the server.
		if (this.schema == null) {
			// 到服务器获取数据库的结构
			PrismConn conn = pconn_pool.getConn();
			try {
				schema = descDb(conn);
			} catch (Exception e) {
				pconn_pool.releaseConn(conn, e);
				throw e;
			}
			pconn_pool.releaseConn(conn);
			log.info("Query DB Struction Success.");
		}
		return this.schema;
	}

	/**
	 * 到服务器获取数据库的结构,方法只保留该结构，该方法取schema不更新 schema只需获取一次，其本声明了数据库的结构，分类的数量等。<br>
	 * 
	 * @param conn
	 *            服务器本次连接
	 * @return 返回数据库结构
	 * @throws Exception
	 *             其它异常
	 */
	public Schema descDb(BaseConn conn) throws Exception {
		if (this.schema == null) {
			// 到服务器获取数据库的结构
			this.schema = new AskQuery(conn).descDb(this.feedinfo.getCharset());
			if (this.schema == null) {
				// A null schema means the request failed; the error code and message are taken
				// from the connection.
				throw new ISearchException(conn.getErrCode(), conn.getErrMsg());
			}
			log.info("Query DB Struction Success.");
		}
		return this.schema;
	}

	/**
	 * 从服务器读回feedinfo
	 * 
	 * @param conn
	 * @throws Exception
	 */
	protected void readFeedInfo(BaseConn conn) throws Exception {
		// 打开时读取FEED_INFO
		feedinfo = (new AskQuery(conn)).feedInfo();
		if (feedinfo == null) {
			throw new Exception("read feed info from " + cfg.getSockIp() + ":" + cfg.getQuerySockPort() + " failed");
		}

		// 检索版本
		if ((feedinfo.version % 1000) < Prism_Version_Support) {
			throw new Exception("The isearch version[" + feedinfo.version + "] is low, "
					+ "this API doesnt support. the version of isearch should be or above " + Prism_Version_Support
					+ ".");
		}
	}

	/**
	 * 获取服务器当前运行模式
	 * 
	 * @return 运行模式
	 * @throws Exception
	 */
	public int whichMode() throws Exception {
		int m = 0;
		PrismConn conn = pconn_pool.getConn();
		try {
			m = whichMode(conn);
		} catch (Exception e) {
			pconn_pool.releaseConn(conn, e);
			throw e;
		}
		pconn_pool.releaseConn(conn);
		return m;
	}

	/**
	 * 获取服务器当前运行模式
	 * 
	 * @param conn
	 *            服务器本次连接
	 * @return 运行模式
	 * @throws Exception
	 */
	public int whichMode(BaseConn conn) throws Exception {
		// 读取FEED_INFO
		feedinfo = (new AskQuery(conn)).feedInfo();
		if (feedinfo == null) {
			throw new ISearchException(conn.getErrCode(), conn.getErrMsg());
		}
		// Also refreshes the cached feedinfo, so getMode and getTotalQuerys reflect this read
		// afterwards.
		return feedinfo.indexStatus;
	}

	/**
	 * 测试服务器是否处于运行状态
	 * 
	 * @throws Exception
	 */
	public void testServerConnection() throws Exception {
		PrismConn conn = pconn_pool.getConn();
		try {
			testServerConnection(conn);
		} catch (Exception e) {
			pconn_pool.releaseConn(conn, e);
			throw e;
		}
		pconn_pool.releaseConn(conn);
	}

	/**
	 * 测试服务器是否处于运行状态
	 * 
	 * @param conn
	 *            服务器本次连接
	 * @throws Exception
	 */
	public void testServerConnection(BaseConn conn) throws Exception {
		// A failed test throws with the connection's error message; a successful one only logs.
		if ((new AskQuery(conn)).testConnection()) {
			log.info("Test Server Query Connection Successful .");
		} else {
			throw new Exception("Test Server Query Connection failed! " + conn.getErrMsg());
		}
	}

	/**
	 * 添加一个查询
	 * 
	 * 
	 * @param req
	 * @param id
	 *            查询ID （ 不小于0 ）
	 * @return 返回添加的查询在PRISM中的位置
	 */
	public int addQuery(BaseRequest req, int id) throws Exception {
		int relt = 0;
		PrismConn conn = pconn_pool.getConn();
		try {
			relt = addQuery(conn, req, id);
		} catch (Exception e) {
			pconn_pool.releaseConn(conn, e);
			throw e;
		}
		pconn_pool.releaseConn(conn);
		return relt;
	}

	/**
	 * 添加一个查询
	 * 
	 * @param conn
	 *            服务器本次连接
	 * @param id
	 *            查询ID （ 不小于0 ）
	 * @param req
	 * @return 返回添加的查询在PRISM中的位置
	 */
	public int addQuery(BaseConn conn, BaseRequest req, int id) throws Exception {
		// Zero is a valid id; only negative ids are rejected, before any server call.
		if (id < 0) {
			Exception ex = new Exception("id of Query <0");
			log.error(ex.getMessage());
			throw ex;
		}
		// The schema check stands in for an opened database; without it the query is not sent.
		if (null == this.schema) {

			Exception ex = new NoDBException();
			log.error(ex.getMessage());
			throw ex;
		}

		// A null result means the server call failed, and it is turned into an ISearchException
		// carrying the connection's error code and message.
		Integer relt = (new AskPrism(conn)).addQueryWithID(req, id);
		if (relt == null) {
			throw new ISearchException(conn.getErrCode(), conn.getErrMsg());
		}
		log.info("Add Query Successful !");
		return relt.intValue();
	}

	/**
	 * 添加一个查询，查询的ID由api提供
	 * 
	 * @param req
	 * @return 返回添加的查询号
	 */
	public int addQuery(BaseRequest req) throws Exception {
		int relt = 0;
		PrismConn conn = pconn_pool.getConn();
		try {
			relt = addQuery(conn, req);
		} catch (Exception e) {
			pconn_pool.releaseConn(conn, e);
			throw e;
		}
		pconn_pool.releaseConn(conn);
		return relt;
	}

	/**
	 * 添加一个查询，查询的ID由api提供
	 * 
	 * @param conn
	 *            服务器本次连接
	 * @param req
	 * @return 返回添加的查询号
	 */
	public int addQuery(BaseConn conn, BaseRequest req) throws Exception {
		if (null == this.schema) {
			Exception ex = new NoDBException();
			log.error(ex.getMessage());
			throw ex;
		}

		// No id is passed here; the returned number is whatever AskPrism.addQuery reports back.
		Integer relt = (new AskPrism(conn)).addQuery(req);
		if (relt == null) {
			throw new ISearchException(conn.getErrCode(), conn.getErrMsg());
		}
		log.info("Add Query Successful !");
		return relt.intValue();
	}

	/**
	 * 变为编辑模式
	 * 
	 * @return 变化是否成功
	 */
	public boolean changeToEditMode() throws Exception {
		boolean relt = false;
		PrismConn conn = pconn_pool.getConn();
		try {
			relt = changeToEditMode(conn);
		} catch (Exception e) {
			pconn_pool.releaseConn(conn, e);
			throw e;
		}
		pconn_pool.releaseConn(conn);
		return relt;
	}

	/**
	 * 变为编辑模式
	 * 
	 * @param conn
	 *            服务器本次连接
	 * @return 变化是否成功
	 */
	public boolean changeToEditMode(BaseConn conn) throws Exception {
		if (null == this.schema) {
			Exception ex = new NoDBException();
			log.error(ex.getMessage());
			throw ex;
		}

		// A null Boolean signals a failed request, while false is a valid reply meaning the switch
		// did not happen.
		Boolean relt = (new AskPrism(conn)).changeToEditMode();
		if (relt == null) {
			throw new ISearchException(conn.getErrCode(), conn.getErrMsg());
		}
		log.info("changeToEditMode Successful !");
		return relt.booleanValue();
	}

	/**
	 * 变为工作模式
	 * 
	 * @return 变化是否成功
	 */
	public boolean changeToWorkMode() throws Exception {
		boolean relt = false;
		PrismConn conn = pconn_pool.getConn();
		try {
			relt = changeToWorkMode(conn);
		} catch (Exception e) {
			pconn_pool.releaseConn(conn, e);
			throw e;
		}
		pconn_pool.releaseConn(conn);
		return relt;
	}

	/**
	 * 变为工作模式
	 * 
	 * @param conn
	 *            服务器本次连接
	 * @return 变化是否成功
	 */
	public boolean changeToWorkMode(BaseConn conn) throws Exception {
		if (null == this.schema) {
			Exception ex = new NoDBException();
			log.error(ex.getMessage());
			throw ex;
		}

		Boolean relt = (new AskPrism(conn)).changeToWorkMode();
		if (relt == null) {
			throw new ISearchException(conn.getErrCode(), conn.getErrMsg());
		}
		log.info("changeToWorkMode Successful !");
		return relt.booleanValue();
	}

	/**
	 * 清除所有查询
	 * 
	 * @return 清除查询后PRISM中查询的数量
	 */
	public int clearAllQuerys() throws Exception {
		int relt = 0;
		PrismConn conn = pconn_pool.getConn();
		try {
			relt = clearAllQuerys(conn);
		} catch (Exception e) {
			pconn_pool.releaseConn(conn, e);
			throw e;
		}
		pconn_pool.releaseConn(conn);
		return relt;
	}

	/**
	 * 清除所有查询
	 * 
	 * @param conn
	 *            服务器本次连接
	 * @return 清除查询后PRISM中查询的数量
	 */
	public int clearAllQuerys(BaseConn conn) throws Exception {
		if (null == this.schema) {
			Exception ex = new NoDBException();
			log.error(ex.getMessage());
			throw ex;
		}

		// The returned count is the number of queries left after clearing, as reported by the
		// server.
		Integer relt = (new AskPrism(conn)).clearQuery();
		if (relt == null) {
			throw new ISearchException(conn.getErrCode(), conn.getErrMsg());
		}
		log.info("clearAllQuerys Successful !");
		return relt.intValue();
	}

	/**
	 * 运行单文档，对其进行高亮和搜索结果的返回
	 * 
	 * @param doc
	 * @return 高亮结果和搜索结果存于DocMatched，泛型类型是int[]
	 */
	public DocMatched<int[]> docRun(Doc doc) throws Exception {
		DocMatched<int[]> relt = null;
		PrismConn conn = pconn_pool.getConn();
		try {
			relt = docRun(conn, doc);
		} catch (Exception e) {
			pconn_pool.releaseConn(conn, e);
			throw e;
		}
		pconn_pool.releaseConn(conn);
		return relt;
	}

	/**
	 * 运行单文档，对其进行高亮和搜索结果的返回
	 * 
	 * @param conn
	 *            服务器本次连接
	 * @param doc
	 * @return 高亮结果和搜索结果存于DocMatched，泛型类型是int[]
	 */
	public DocMatched<int[]> docRun(BaseConn conn, Doc doc) throws Exception {

		if (null == this.schema) {
			Exception ex = new NoDBException();
			log.error(ex.getMessage());
			throw ex;
		}

		// Unlike the other operations, the result is not checked for null, so whatever AskPrism
		// returns is passed on and success is logged in either case.
		DocMatched<int[]> relt = (new AskPrism(conn)).docRun(doc);

		log.info("docRun Successful !");
		return relt;
	}

	/**
	 * 获取当前运行模式
	 * 
	 * @return 模式名字
	 */
	public String getMode() {
		// Reads the cached feedinfo without contacting the server; any status other than EDIT_MODE
		// (1) is reported as WORK_MODE, e.g. 0 gives "WORK_MODE".
		return (feedinfo.indexStatus == EDIT_MODE) ? Mode_Names[EDIT_MODE]
				: Mode_Names[WORK_MODE];
	}

	/**
	 * 获取PRISM中查询的总数
	 * 
	 * @return 查询的总数
	 */
	public int getTotalQuerys() {
		// Reads the cached feedinfo, so the count is as of the last open or whichMode call, not
		// live.
		return feedinfo.feedBuffSize;
	}

	/**
	 * 多文档运行
	 * 
	 * @param list
	 *            文档列表
	 * @return 返回匹配的结果和高亮的情况
	 */
	public DocMatched<List<int[]>> docRun(List<? extends Doc> list) throws Exception {

		DocMatched<List<int[]>> relt = null;
		PrismConn conn = pconn_pool.getConn();
		try {
			relt = docRun(conn, list);
		} catch (Exception e) {
			pconn_pool.releaseConn(conn, e);
			throw e;
		}
		pconn_pool.releaseConn(conn);
		return relt;
	}

	/**
	 * 多文档运行
	 * 
	 * @param conn
	 *            服务器本次连接
	 * @param list
	 *            文档列表
	 * @return 返回匹配的结果和高亮的情况
	 */
	public DocMatched<List<int[]>> docRun(PrismConn conn, List<? extends Doc> list) throws Exception {

		if (null == this.schema) {
			Exception ex = new NoDBException();
			log.error(ex.getMessage());
			throw ex;
		}

		// The whole list is sent in one request on one connection, and the result holds one int[]
		// per document.
		DocMatched<List<int[]>> relt = (new AskPrism(conn)).docRun(list);

		log.info("docRun Successful !");
		return relt;
	}

	/**
	 * 词云查询
	 * 
	 * @param txts
	 *            文本列表
	 * @param maxWord
	 *            最多返回的关键字
	 * @return WordCloudResponse 查询结果集
	 * @throws Exception
	 */
	public WordCloudResponse wordcloud(List<String> txts, int maxWord) throws Exception {

		WordCloudResponse hits = null;
		PrismConn conn = pconn_pool.getConn();
		try {
			hits = wordcloud(conn, txts, maxWord);
		} catch (Exception e) {
			pconn_pool.releaseConn(conn, e);
			throw e;
		}
		pconn_pool.releaseConn(conn);
		return hits;
	}

	/**
	 * 词云查询
	 * 
	 * @param conn
	 *            服务器本次连接
	 * @param txts
	 *            文本列表
	 * @param maxWord
	 *            最多返回的关键字
	 * @return WordCloudResponse 查询结果集，文本列表为null时返回null
	 * @throws Exception
	 */
	public WordCloudResponse wordcloud(PrismConn conn, List<String> txts, int maxWord) throws Exception {

		log.info("word cloud  .");

		// A null text list returns null before any request, so the pooled wrapper then releases
		// the connection normally.
		if (null == txts) {
			return null;
		}

		CritHeader th = new CritHeader(null, 0, 0);
		// Narrowed to short by Java cast rules, so values outside -32768..32767 wrap; e.g. 50
		// stays 50.
		th.maxKeyWords = (short) maxWord;

		// The client itself is passed in, so the response can use this client while it is being
		// decoded.
		WordCloudResponse hits = (new AskPrism(conn)).wordCloud(th, txts, this);

		if (hits == null) {
			throw new ISearchException(conn.getErrCode(), conn.getErrMsg());
		}
		log.info("Query Doc Successful !");
		return hits;
	}
}
