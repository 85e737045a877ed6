/*
 * Decodes a word cloud answer from offset 0 into DmkWord objects, in the charset the caller
 * passes.
 */
package cn.syveto.search.core.query.response;

import cn.syveto.search.common.VConvert;

import java.util.ArrayList;
import java.util.List;

/**
 * 词云的结果：[int 个数]，然后是每个关键字
 */
public class WordCloudResponse {

	List<DmkWord> words = new ArrayList<DmkWord>();

	public void bytes2Me(byte[] buf, String charset) throws Exception {
		int n = VConvert.bytes2Int(buf, 0);
		int pos = 4;
		for (int i = 0; i < n; i++) {
			DmkWord w = new DmkWord();
			// Each word moves pos on by the byte count byte2Me returns, since records have no
			// fixed size here.
			pos += w.byte2Me(buf, pos, null, charset);
			words.add(w);
		}
	}

	public List<DmkWord> getWords() {
		return words;
	}
}
