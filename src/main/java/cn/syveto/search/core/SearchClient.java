/*
 * Checks table names against letters, digits and underscore.
 */
package cn.syveto.search.core;

public class SearchClient {

	/**
	 * 表名只能由字母、数字和 _ 组成
	 */
	public static void check_table_name(String table_name) throws ISearchException {
		// The whole name must match, and + needs at least one character, so "" and "t-1" fail
		// while "t_1" passes.
		if (table_name == null || !table_name.matches("[A-Za-z0-9_]+")) {
			throw new ISearchException("invalid table name: " + table_name);
		}
	}
}
