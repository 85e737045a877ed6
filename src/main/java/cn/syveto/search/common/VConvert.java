/*
 * Decodes four little-endian bytes at pos into an int, the inverse of ByteBuff's int append.
 */
package cn.syveto.search.common;

/**
 * 字节与数值的转换，小端序
 */
public class VConvert {

	public static int bytes2Int(byte[] buf, int pos) {
		// Each & 0xFF stops a byte's sign from spreading into the higher bits; pos + 3 must lie
		// inside buf.
		return (buf[pos] & 0xFF) | (buf[pos + 1] & 0xFF) << 8 | (buf[pos + 2] & 0xFF) << 16
				| (buf[pos + 3] & 0xFF) << 24;
	}
}
