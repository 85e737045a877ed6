/*
 * Splits a united answer into one byte array per executor, read from a given start offset.
 */
package cn.syveto.search.core.query.response;

import cn.syveto.search.common.VConvert;
import cn.syveto.search.core.SearchClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 完整功能查询的结果：[int 执行器数]，每个执行器 [int 长度][结果]
 */
public class UnitedResponse {

	SearchClient ss;
	List<byte[]> results = new ArrayList<byte[]>();

	public UnitedResponse(SearchClient ss) {
		this.ss = ss;
	}

	public void bytes2Me(byte[] buf, int start) {
		int n = VConvert.bytes2Int(buf, start);
		start += 4;
		for (int i = 0; i < n; i++) {
			int len = VConvert.bytes2Int(buf, start);
			start += 4;
			// Results are appended and never cleared; with n = 2 and lengths 3 and 0 there are two
			// entries, the second one empty.
			results.add(Arrays.copyOfRange(buf, start, start + len));
			start += len;
		}
	}

	/**
	 * 第 i 个执行器的结果，超出时为 null
	 */
	public byte[] getResult(int i) {
		if (results.size() <= i) return null;
		return results.get(i);
	}
}
