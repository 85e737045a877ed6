/*
 * Holds the four values AskQuery.feedInfo decodes from the server's answer; the numbers are public
 * fields, the charset is read through a getter.
 */
package cn.syveto.search.core.db;

/**
 * 服务器报告的信息：版本、运行模式、查询数量和字符集
 */
public class FeedInfo {

	public int version;

	/**
	 * PRISM 的运行模式
	 */
	public int indexStatus;

	/**
	 * PRISM 中查询的数量
	 */
	public int feedBuffSize;

	String charset;

	public FeedInfo(int version, int indexStatus, int feedBuffSize, String charset) {
		this.version = version;
		this.indexStatus = indexStatus;
		this.feedBuffSize = feedBuffSize;
		this.charset = charset;
	}

	public String getCharset() {
		return charset;
	}
}
