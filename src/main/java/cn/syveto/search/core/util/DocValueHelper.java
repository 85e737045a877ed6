/*
 * Converts millisecond times to int32 seconds.
 */
package cn.syveto.search.core.util;

public class DocValueHelper {

	/**
	 * 把毫秒表示的时间或步长转为 int32 的秒数。无符号字段保留低 32 位（可表示 2038 年以后的日期），
	 * 有符号字段超出 int 范围时抛出 IllegalArgumentException
	 */
	public int timeToInt32(long millis, boolean unsign) {
		// The division truncates toward zero: 1500 ms gives 1 and -1500 ms gives -1.
		long seconds = millis / 1000;
		if (!unsign && (seconds > Integer.MAX_VALUE || seconds < Integer.MIN_VALUE)) {
			throw new IllegalArgumentException("the time is out of the int32 range: " + millis);
		}
		return (int) seconds;
	}
}
