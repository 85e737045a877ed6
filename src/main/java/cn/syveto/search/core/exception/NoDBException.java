/*
 * Signals that the schema has not been loaded; the message names descDb as the call to make first.
 */
package cn.syveto.search.core.exception;

import cn.syveto.search.core.ISearchException;

/**
 * 数据库结构（schema）没有加载
 */
public class NoDBException extends ISearchException {

	private static final long serialVersionUID = 1L;

	public NoDBException() {
		super("the schema is not loaded, call descDb() first");
	}
}
