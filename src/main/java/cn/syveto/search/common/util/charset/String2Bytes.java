/*
 * Caches one String2Bytes per charset name in a shared map, so encoders for the same name are
 * reused across threads.
 */
package cn.syveto.search.common.util.charset;

import java.nio.charset.Charset;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按指定字符集把字符串转为字节，每个字符集共用一个实例
 */
public class String2Bytes {

	private static final ConcurrentHashMap<String, String2Bytes> instances = new ConcurrentHashMap<String, String2Bytes>();

	final Charset charset;

	private String2Bytes(String charset) {
		this.charset = Charset.forName(charset);
	}

	public static String2Bytes getInstance(String charset) {
		String2Bytes s2b = instances.get(charset);
		if (s2b == null) {
			// With putIfAbsent and then get, racing callers all end with the instance that won; an
			// unknown charset name fails in Charset.forName before anything is stored.
			instances.putIfAbsent(charset, new String2Bytes(charset));
			s2b = instances.get(charset);
		}
		return s2b;
	}

	public byte[] convert(String str) {
		return str.getBytes(charset);
	}
}
