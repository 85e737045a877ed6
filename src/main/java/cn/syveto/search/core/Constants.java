/*
 * Maps a query type code to its name; CritHeader.toString indexes it with its type byte, so the
 * codes run from 0 to 9.
 */
package cn.syveto.search.core;

public class Constants {

	/**
	 * 查询类型的名字，下标即 BaseRequest 的 QUERY_* 常量
	 */
	public static final String[] QueryType = { "QUERY_INDEX", "QUERY_GROUP", "QUERY_DISTINCT_INDEX", "QUERY_CUBE",
			"QUERY_KEYWORD", "QUERY_WORDCLOUD", "QUERY_WAM", "QUERY_CLUSTER", "UNITED_QUERY", "QUERY_DISTINCT4CTRL" };
}
