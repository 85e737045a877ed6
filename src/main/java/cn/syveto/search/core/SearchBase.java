/*
 * Holds what every client shares: configuration, the server's feed info and the loaded schema,
 * none of which this class sets itself.
 */
package cn.syveto.search.core;

import cn.syveto.search.core.conf.SearchConfig;
import cn.syveto.search.core.conf.SpecialIdxParser;
import cn.syveto.search.core.db.FeedInfo;
import cn.syveto.search.core.db.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户端的公共部分：配置、服务器信息和数据库结构
 */
public abstract class SearchBase {

	protected final Logger log = LoggerFactory.getLogger(getClass());

	protected SearchConfig cfg;

	/**
	 * 服务器报告的信息
	 */
	public FeedInfo feedinfo;

	protected Schema schema;

	protected SpecialIdxParser sparser;

	public Schema getSchema() {
		return schema;
	}

	/**
	 * 服务器使用的字符集
	 */
	public String getCharset() {
		// feedinfo must be set before this is called; Doc.toByteBuffer uses the result to encode
		// field text.
		return feedinfo.getCharset();
	}
}
