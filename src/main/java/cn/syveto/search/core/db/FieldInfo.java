/*
 * Describes one schema field as decoded by AskQuery.descDb: its name, the sn that Doc and SubCrit
 * write to name it in requests, a type code and an unsigned flag.
 */
package cn.syveto.search.core.db;

/**
 * 数据库结构中的一个字段，类型用数字代码表示
 */
public class FieldInfo {

	/**
	 * Type codes as they arrive from the server; the is*Field tests compare type against them.
	 */
	public static final int INT = 1;
	public static final int INT64 = 2;
	public static final int BIT = 3;
	public static final int VARCHAR = 4;
	public static final int CATE = 5;
	public static final int ARTICLE = 6;
	public static final int INT32_TIME = 7;

	String name;
	int sn;
	int type;
	boolean unsign;

	public FieldInfo(String name, int sn, int type, boolean unsign) {
		this.name = name;
		this.sn = sn;
		this.type = type;
		this.unsign = unsign;
	}

	public String getName() {
		return name;
	}

	public int getSn() {
		return sn;
	}

	public int getType() {
		return type;
	}

	public boolean isUnsign() {
		return unsign;
	}

	/**
	 * int32 时间字段也是 int 字段
	 */
	public boolean isIntField() {
		// A time field therefore answers true to both isIntField and isInt32TimeField.
		return type == INT || type == INT32_TIME;
	}

	public boolean isInt64Field() {
		return type == INT64;
	}

	public boolean isBitField() {
		return type == BIT;
	}

	public boolean isVarcharField() {
		return type == VARCHAR;
	}

	public boolean isCateField() {
		return type == CATE;
	}

	public boolean isArticleField() {
		return type == ARTICLE;
	}

	public boolean isInt32TimeField() {
		return type == INT32_TIME;
	}
}
