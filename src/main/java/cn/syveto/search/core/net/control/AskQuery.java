/*
 * Sends the three control commands over a BaseConn and decodes their little-endian answers into
 * FeedInfo and Schema objects. Each call is one request on the connection. A null answer from
 * BaseConn means the server returned an error code, and it becomes false or null here, while the
 * code and message stay readable on the connection.
 */
package cn.syveto.search.core.net.control;

import cn.syveto.search.common.VConvert;
import cn.syveto.search.core.db.FeedInfo;
import cn.syveto.search.core.db.FieldInfo;
import cn.syveto.search.core.db.Schema;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 服务器的公共请求：测试连接、读取 feed info、读取数据库结构。
 * 服务器返回错误时返回 false 或 null，错误保存在连接上。
 */
public class AskQuery {

	public static final int TEST_CONNECTION = 1;
	public static final int FEED_INFO = 2;
	public static final int DESC_DB = 3;

	protected static final byte[] EMPTY = new byte[0];

	protected BaseConn conn;

	public AskQuery(BaseConn conn) {
		this.conn = conn;
	}

	public boolean testConnection() throws IOException {
		return conn.request(TEST_CONNECTION, EMPTY) != null;
	}

	/**
	 * 应答：[int version][int indexStatus][int feedBuffSize][int 长度][字符集名]
	 */
	public FeedInfo feedInfo() throws IOException {
		byte[] b = conn.request(FEED_INFO, EMPTY);
		if (b == null) {
			return null;
		}
		// The charset name starts at byte 16, after four ints, takes its length from byte 12 and
		// is read as US-ASCII.
		return new FeedInfo(VConvert.bytes2Int(b, 0), VConvert.bytes2Int(b, 4), VConvert.bytes2Int(b, 8),
				new String(b, 16, VConvert.bytes2Int(b, 12), "US-ASCII"));
	}

	/**
	 * 应答：[int 字段数]，每个字段 [int sn][int type][int unsign][int 长度][字段名]
	 */
	public Schema descDb(String charset) throws IOException {
		byte[] b = conn.request(DESC_DB, EMPTY);
		if (b == null) {
			return null;
		}
		int n = VConvert.bytes2Int(b, 0);
		int pos = 4;
		List<FieldInfo> fields = new ArrayList<FieldInfo>();
		for (int i = 0; i < n; i++) {
			// Each record has a 16-byte fixed part before the name, so when the first name is 2
			// bytes long the next record starts at 4 + 18 = 22.
			int len = VConvert.bytes2Int(b, pos + 12);
			// The name is decoded in the charset the caller passes; unsign is true for any nonzero
			// int.
			fields.add(new FieldInfo(new String(b, pos + 16, len, charset), VConvert.bytes2Int(b, pos),
					VConvert.bytes2Int(b, pos + 4), VConvert.bytes2Int(b, pos + 8) != 0));
			pos += 16 + len;
		}
		return new Schema(fields);
	}
}
