/*
 * Signals a failed server connection, with a message and the default error code 0.
 */
package cn.syveto.search.core.exception;

import cn.syveto.search.core.ISearchException;

/**
 * 连接服务器失败
 */
public class SysConnectionException extends ISearchException {

	private static final long serialVersionUID = 1L;

	public SysConnectionException(String msg) {
		super(msg);
	}
}
