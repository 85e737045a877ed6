/*
 * Carries a message and a server error code; errCode stays 0 when the exception is built from a
 * message alone.
 */
package cn.syveto.search.core;

/**
 * 检索系统的异常，服务器返回的错误码保存在 errCode 中
 */
public class ISearchException extends Exception {

	private static final long serialVersionUID = 1L;

	int errCode = 0;

	public ISearchException(String msg) {
		super(msg);
	}

	public ISearchException(int errCode, String errMsg) {
		super(errMsg);
		this.errCode = errCode;
	}

	public int getErrCode() {
		return errCode;
	}
}
