/*
 * Mutable holder pairing a generic query-ID result with an int status code, which callers set
 * through setters and check with runOK.
 */
package cn.syveto.search.prism.query;

/**
 * 每个文档匹配到规则后的返回结构
 * @param <T>  匹配结果的类型
 */
public class DocMatched<T> {
	public static final int SUCCESS = 0; // 执行成功
	public static final int MODE_WRONG = 1; // 模式错误

	T queryIDs;
	int result;		  // 调用执行结果，正常则为0，参考上面结果码。

	public T getQueryIDs() {
		return queryIDs;
	}

	public void setQueryIDs(T queryIDs) {
		this.queryIDs = queryIDs;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	/**
	 * A new instance has result 0, which equals SUCCESS, so this returns true until setResult
	 * stores another code.
	 */
	public boolean runOK() {
		return this.result == SUCCESS;
	}
}
