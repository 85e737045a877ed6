/*
 * Collects bytes in a growable array for building protocol frames; every numeric append goes
 * through appendLE, and getBytes hands out a copy of only the written part.
 */
package cn.syveto.search.common;

import java.util.Arrays;

/**
 * 可增长的字节缓冲，数值按小端序写入（整个协议统一用小端序）
 */
public class ByteBuff {

	byte[] buf;
	int len = 0;

	public ByteBuff() {
		this(64);
	}

	public ByteBuff(int capacity) {
		buf = new byte[Math.max(capacity, 16)];
	}

	private void ensure(int more) {
		if (len + more > buf.length) {
			// Grows to at least double the size, or to the exact need when that is larger: a
			// 16-byte buffer holding 10 bytes that takes 20 more becomes 32 bytes.
			buf = Arrays.copyOf(buf, Math.max(buf.length * 2, len + more));
		}
	}

	public ByteBuff append(byte b) {
		ensure(1);
		buf[len++] = b;
		return this;
	}

	public ByteBuff append(byte[] bs) {
		ensure(bs.length);
		System.arraycopy(bs, 0, buf, len, bs.length);
		len += bs.length;
		return this;
	}

	/** 写入 v 的低 n 个字节，小端序 */
	private ByteBuff appendLE(long v, int n) {
		ensure(n);
		for (int i = 0; i < n; i++) {
			// Writes the low byte first, so the int 0x01020304 gives 04 03 02 01; a short keeps
			// only the two low bytes of its sign-extended long.
			buf[len++] = (byte) (v >>> (8 * i));
		}
		return this;
	}

	public ByteBuff append(short v) {
		return appendLE(v, 2);
	}

	public ByteBuff append(int v) {
		return appendLE(v, 4);
	}

	public ByteBuff append(long v) {
		return appendLE(v, 8);
	}

	/**
	 * 只返回已写入的字节
	 */
	public byte[] getBytes() {
		return Arrays.copyOf(buf, len);
	}
}
