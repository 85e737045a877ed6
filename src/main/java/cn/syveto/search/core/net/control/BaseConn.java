/*
 * Keeps one socket with its streams and runs exactly one request and answer per call, remembering
 * the last error; close drops the socket so that the next request opens a fresh one.
 */
package cn.syveto.search.core.net.control;

import cn.syveto.search.common.ByteBuff;
import cn.syveto.search.common.VConvert;
import cn.syveto.search.core.conf.SearchConfig;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * 到服务器的一个 TCP 连接。第一次请求时才连接；每次请求发送 [int 命令][int 长度][请求体]，
 * 读回 [int 错误码][int 长度][应答体]，错误码非 0 时应答体是错误信息（UTF-8）。
 */
public class BaseConn {

	String ip;
	int port;
	Socket sock = null;
	DataInputStream in;
	OutputStream out;

	int errCode = 0;
	String errMsg = null;

	public BaseConn(SearchConfig cfg) {
		this.ip = cfg.getSockIp();
		this.port = cfg.getQuerySockPort();
	}

	/**
	 * 发送一个请求并读回应答
	 * 
	 * @return 应答体；服务器返回错误时为 null，错误码和错误信息保存在连接上
	 * @throws IOException
	 *             网络错误
	 */
	public byte[] request(int cmd, byte[] body) throws IOException {
		if (sock == null) {
			// Connects lazily on the first request, and again after close, replacing both streams.
			sock = new Socket(ip, port);
			in = new DataInputStream(sock.getInputStream());
			out = new BufferedOutputStream(sock.getOutputStream());
		}
		// Command 2 with an empty body goes out as 8 bytes, 02 00 00 00 and then four zero bytes;
		// the flush makes sure the server gets the whole frame.
		out.write(new ByteBuff(body.length + 8).append(cmd).append(body.length).append(body).getBytes());
		out.flush();

		byte[] head = new byte[8];
		in.readFully(head);
		byte[] relt = new byte[VConvert.bytes2Int(head, 4)];
		// readFully blocks until the whole body has arrived or throws EOFException, so even an
		// error body is fully read and the stream stays in step for the next request.
		in.readFully(relt);
		errCode = VConvert.bytes2Int(head, 0);
		if (errCode != 0) {
			errMsg = new String(relt, "UTF-8");
			return null;
		}
		// Clearing errMsg on success makes the error fields always describe the latest request
		// only.
		errMsg = null;
		return relt;
	}

	public int getErrCode() {
		return errCode;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void close() {
		if (sock != null) {
			try {
				sock.close();
			} catch (IOException e) {
				// 关闭失败时连接已不可用，忽略
			}
			sock = null;
		}
	}
}
