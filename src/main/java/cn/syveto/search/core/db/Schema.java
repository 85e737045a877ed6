/*
 * Keeps the field list and finds a field by exact, case-sensitive name.
 */
package cn.syveto.search.core.db;

import java.util.List;

/**
 * 数据库结构：字段列表
 */
public class Schema {

	List<FieldInfo> fields;

	public Schema(List<FieldInfo> fields) {
		this.fields = fields;
	}

	/**
	 * 按名字找字段，没有时返回 null
	 */
	public FieldInfo find(String name) {
		// Linear scan; with duplicate names the first one in the list wins.
		for (FieldInfo fi : fields) {
			if (fi.getName().equals(name)) {
				return fi;
			}
		}
		return null;
	}
}
