/*
 * Collects field values for one document, checked against the client's schema, and encodes them
 * into a ByteBuff in the server's charset.
 */
package cn.syveto.search.core.doc;

import cn.syveto.search.common.ByteBuff;
import cn.syveto.search.common.util.charset.String2Bytes;
import cn.syveto.search.core.SearchBase;
import cn.syveto.search.core.db.FieldInfo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 要运行的文档：字段 → 文本
 */
public class Doc {

	SearchBase sbase;
	/**
	 * Keys are the schema's FieldInfo objects and keep insertion order, so fields are written in
	 * the order first added; adding a field again replaces its text.
	 */
	Map<FieldInfo, String> fields = new LinkedHashMap<FieldInfo, String>();

	public Doc(SearchBase sbase) {
		this.sbase = sbase;
	}

	public Doc addField(String fieldname, String value) {
		// The schema must be loaded; an unknown name throws before the map is touched.
		FieldInfo info = sbase.getSchema().find(fieldname);
		if (null == info) {
			throw new IllegalArgumentException("there is no field named: " + fieldname);
		}
		fields.put(info, value);
		return this;
	}

	/**
	 * 写入 [int 字段数]，每个字段 [int sn][int 长度][文本]，文本用客户端的字符集
	 */
	public void toByteBuffer(ByteBuff buf) {
		String2Bytes s2b = String2Bytes.getInstance(sbase.getCharset());
		buf.append(fields.size());
		for (Map.Entry<FieldInfo, String> e : fields.entrySet()) {
			byte[] v = s2b.convert(e.getValue());
			// A field with sn 3 and the text "ab" in UTF-8 becomes 03 00 00 00, then 02 00 00 00,
			// then the two text bytes.
			buf.append(e.getKey().getSn()).append(v.length).append(v);
		}
	}
}
