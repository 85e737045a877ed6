/*
 * Builds the request bodies for PRISM commands 10 to 17 and sends each one through the shared
 * BaseConn's request method. It turns the reply bytes into ints, booleans, DocMatched results or a
 * WordCloudResponse. Every method returns null as soon as conn.request returns null; otherwise the
 * first int of the reply is read at offset 0. Both document runs read their match lists with
 * readIDs. The batch form walks one reply by moving an offset past each list, pairing the n-th
 * list with the n-th document sent.
 */
package cn.syveto.search.prism.net;

import cn.syveto.search.common.ByteBuff;
import cn.syveto.search.common.VConvert;
import cn.syveto.search.common.util.charset.String2Bytes;
import cn.syveto.search.core.SearchBase;
import cn.syveto.search.core.doc.Doc;
import cn.syveto.search.core.net.control.AskQuery;
import cn.syveto.search.core.net.control.BaseConn;
import cn.syveto.search.core.query.request.BaseRequest;
import cn.syveto.search.core.query.request.CritHeader;
import cn.syveto.search.core.query.response.WordCloudResponse;
import cn.syveto.search.prism.query.DocMatched;

import java.util.ArrayList;
import java.util.List;

/**
 * PRISM 的请求。服务器返回错误时返回 null，错误保存在连接上。
 */
public class AskPrism extends AskQuery {

	/**
	 * Command numbers passed to conn.request, one for each public method below.
	 */
	public static final int ADD_QUERY_WITH_ID = 10;
	public static final int ADD_QUERY = 11;
	public static final int CHANGE_TO_EDIT_MODE = 12;
	public static final int CHANGE_TO_WORK_MODE = 13;
	public static final int CLEAR_QUERY = 14;
	public static final int DOC_RUN = 15;
	public static final int DOCS_RUN = 16;
	public static final int WORD_CLOUD = 17;

	public AskPrism(BaseConn conn) {
		super(conn);
	}

	/**
	 * 应答只有一个 int 时读出它
	 */
	private Integer ask4Int(int cmd, byte[] body) throws Exception {
		// Only the first 4 bytes of a non-null reply are read; any bytes after them are ignored.
		byte[] b = conn.request(cmd, body);
		return b == null ? null : VConvert.bytes2Int(b, 0);
	}

	/**
	 * @return 查询在 PRISM 中的位置
	 */
	public Integer addQueryWithID(BaseRequest req, int id) throws Exception {
		// The body is the id as an int, then the serialized request, so the id comes before the
		// request bytes.
		return ask4Int(ADD_QUERY_WITH_ID, new ByteBuff().append(id).append(req.toByteBuff().getBytes()).getBytes());
	}

	/**
	 * @return 服务器分配的查询号
	 */
	public Integer addQuery(BaseRequest req) throws Exception {
		return ask4Int(ADD_QUERY, req.toByteBuff().getBytes());
	}

	/**
	 * @return 已处于编辑模式时为 false
	 */
	public Boolean changeToEditMode() throws Exception {
		Integer relt = ask4Int(CHANGE_TO_EDIT_MODE, EMPTY);
		// Reply 1 means the mode was switched and 0 means it was already set; anything other than
		// 1 maps to false.
		return relt == null ? null : relt == 1;
	}

	public Boolean changeToWorkMode() throws Exception {
		Integer relt = ask4Int(CHANGE_TO_WORK_MODE, EMPTY);
		return relt == null ? null : relt == 1;
	}

	/**
	 * @return 清除后剩下的查询数量
	 */
	public Integer clearQuery() throws Exception {
		return ask4Int(CLEAR_QUERY, EMPTY);
	}

	/**
	 * 应答：[int 结果码]，成功时再跟 [int 个数][int 查询号...]
	 */
	public DocMatched<int[]> docRun(Doc doc) throws Exception {
		ByteBuff body = new ByteBuff();
		doc.toByteBuffer(body);
		byte[] b = conn.request(DOC_RUN, body.getBytes());
		if (b == null) {
			return null;
		}
		DocMatched<int[]> relt = new DocMatched<int[]>();
		// The result code sits at offset 0, and the id list from offset 4 is read only when runOK,
		// because a failed run is not followed by a list.
		relt.setResult(VConvert.bytes2Int(b, 0));
		if (relt.runOK()) {
			relt.setQueryIDs(readIDs(b, 4));
		}
		return relt;
	}

	/**
	 * 请求：[int 文档数][文档...]；应答：[int 结果码]，成功时每个文档跟 [int 个数][int 查询号...]
	 */
	public DocMatched<List<int[]>> docRun(List<? extends Doc> list) throws Exception {
		ByteBuff body = new ByteBuff().append(list.size());
		for (Doc doc : list) {
			doc.toByteBuffer(body);
		}
		byte[] b = conn.request(DOCS_RUN, body.getBytes());
		if (b == null) {
			return null;
		}
		DocMatched<List<int[]>> relt = new DocMatched<List<int[]>>();
		relt.setResult(VConvert.bytes2Int(b, 0));
		if (relt.runOK()) {
			List<int[]> ids = new ArrayList<int[]>();
			// Each list takes 4 bytes for its count plus 4 per id. For example, a first document
			// matching 2 queries occupies offsets 4 to 15, so the next list starts at 4 + 4 + 8 =
			// 16.
			int pos = 4;
			for (int i = 0; i < list.size(); i++) {
				int[] one = readIDs(b, pos);
				ids.add(one);
				pos += 4 + 4 * one.length;
			}
			relt.setQueryIDs(ids);
		}
		return relt;
	}

	private int[] readIDs(byte[] b, int pos) {
		// The int at pos is the count and the ids follow in the next count ints; a count of 2 at
		// offset 4 puts the ids at 8 and 12.
		int[] ids = new int[VConvert.bytes2Int(b, pos)];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = VConvert.bytes2Int(b, pos + 4 + 4 * i);
		}
		return ids;
	}

	/**
	 * 请求：头部，然后 [int 文本数]，每个文本 [int 长度][文本]
	 */
	public WordCloudResponse wordCloud(CritHeader th, List<String> txts, SearchBase sbase) throws Exception {
		ByteBuff body = new ByteBuff();
		th.toByteBuffer(body);
		body.append(txts.size());
		// Texts are encoded in the search base's charset, the same one passed to bytes2Me to
		// decode the reply.
		String2Bytes s2b = String2Bytes.getInstance(sbase.getCharset());
		for (String txt : txts) {
			byte[] bs = s2b.convert(txt);
			body.append(bs.length).append(bs);
		}
		byte[] b = conn.request(WORD_CLOUD, body.getBytes());
		if (b == null) {
			return null;
		}
		WordCloudResponse relt = new WordCloudResponse();
		relt.bytes2Me(b, sbase.getCharset());
		return relt;
	}
}
