package cn.syveto.search.core.query.response;

import cn.syveto.search.common.VConvert;
import cn.syveto.search.core.db.FieldInfo;

public class DmkWord {

	/**
	 * 关键字
	 */
	String word;

	/**
	 * 该关键字出现的文献篇数
	 */
	int docnum;

	/**
	 * 逆文档频率
	 */
	double idf;

	/**
	 * 记录该关键字状态标记, 其中每一位有以下含义：
	 * 
	 * 低位第0位：记录该关键字是否为关键字的标志 0：不是; 1:是
	 * 
	 * 低位第1位：记录关键字是否被黑名单拒绝 0 : 没有被拒绝， 1：被拒绝，包括可能是中止词或同义词转换后的词为黑名单词
	 * 
	 * 低位第2位：记录该关键字是否是罕见名词 0：不是，1：是
	 * 
	 * 低位第3位：记录该关键字是否是同义词转换后得到的词
	 * 
	 * 其它为保留
	 */
	int mark;

	public String getWord() {
		return word;
	}

	public int getDocnum() {
		return docnum;
	}

	public double getIdf() {
		return idf;
	}

	public int getMark() {
		return mark;
	}

	/**
	 * 从字节流中解析一个关键字
	 * 
	 * @param buf
	 *            字节流
	 * @param start
	 *            起始位置
	 * @param fi
	 *            字段信息
	 * @param charset
	 *            字符集
	 * @return 读取的字节数
	 * @throws Exception
	 */
	public int byte2Me(byte[] buf, int start, FieldInfo fi, String charset)
			throws Exception {
		/**
		 * 字符串长度
		 */
		int len = VConvert.bytes2Int(buf, start);
		// Layout: a 4-byte length, then len string bytes, then docnum, idf and mark as 4-byte
		// ints.
		start += 4;

		/**
		 * 关键字
		 */
		word = new String(buf, start, len - 1, charset);
		// The word takes only len - 1 bytes, but the cursor skips all len, so the last byte is
		// dropped.
		start += len;

		/**
		 * 该关键字出现的文献篇数
		 */
		docnum = VConvert.bytes2Int(buf, start);
		start += 4;

		/**
		 * 逆文档频率
		 */
		idf = VConvert.bytes2Int(buf, start) / 100.0;
		// idf arrives as an integer scaled by 100, so 253 reads as 2.53.
		start += 4;

		/**
		 * 记录该关键字状态标记
		 */
		mark = VConvert.bytes2Int(buf, start);
		start += 4;

		// Bytes consumed are 4 + len + 12. For example, len 5 gives 21.
		return len + 16;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(this.word).append("\tdocnum=").append(docnum)
				.append("\tidf=").append(idf).append("\tmark=").append(mark);
		return sb.toString();
	}

}
