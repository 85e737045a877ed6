/*
 * A stand-in for the PRISM matching server, which is not to be had. It is not the real server: it
 * does just the work that the client library asks of it, with the schema in schema.txt beside it.
 * Run it as: java stubs/prism/PrismServer.java <port> [version]   (from the project's root)
 *
 * The wire, little-endian: each request is [int command][int length][body] and gets back
 * [int errCode][int length][body]; errCode 0 is success, otherwise the body is the message (UTF-8).
 * A string is [int length][bytes], in the charset that the feed info reports (UTF-8).
 *   1  test connection         -> empty
 *   2  feed info               -> [int version][int mode][int number of queries][string charset]
 *   3  describe the schema     -> [int n], each field [int sn][int type][int unsign][string name]
 *  10  add query with id       [int id][request] -> [int position]
 *  11  add query               [request] -> [int id]: the lowest free id
 *  12  change to edit mode     -> [int 1], or [int 0] when already in it
 *  13  change to work mode     -> the same
 *  14  clear the queries       -> [int 0]
 *  15  run a document          [doc] -> [int result]; result 0 is followed by [int n][int id...]
 *  16  run documents           [int n][doc...] -> [int result]; result 0 is followed by, for each
 *                              document, [int n][int id...]
 *  17  word cloud              [header][int n][string text...] -> [int n], each word
 *                              [int length + 1][word][0][int docnum][int idf * 100][int mark]
 * Adding and clearing are refused (errCode 3) in work mode; a document run in another mode gives
 * result 1 (MODE_WRONG). A request is a header (its layout is in CritHeader's comment), then
 * subCritNum criteria records in postfix: [int sn][string word] when sn >= 0, or an op code
 * -1 AND, -2 OR, -3 AND NOT, -4 OR NOT. A doc is [int n], each field [int sn][string text].
 */
package prism;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PrismServer {

	public static final int VERSION = 150;
	static final int EDIT_MODE = 1, WORK_MODE = 2;
	static final int HEADER_FIXED = 126;
	static final Charset CS = StandardCharsets.UTF_8;

	final int version;
	final List<String[]> fields = new ArrayList<String[]>();
	final LinkedHashMap<Integer, List<Object[]>> queries = new LinkedHashMap<Integer, List<Object[]>>();
	int mode = EDIT_MODE;
	final ServerSocket server;
	final Thread acceptor;

	/** Serves on port (0: a free one) of this machine's loopback, each connection on its own thread. */
	public PrismServer(int port, int version) throws IOException {
		this.version = version;
		for (String line : Files.readAllLines(Paths.get("stubs/prism/schema.txt"), CS)) {
			if (!line.startsWith("#") && !line.trim().isEmpty()) {
				fields.add(line.trim().split("\\s+"));
			}
		}
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		acceptor = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket s = server.accept();
						new Thread(new Runnable() {
							public void run() {
								serve(s);
							}
						}).start();
					}
				} catch (IOException e) {
					// stopped
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Returns once the port is closed: the socket lives on until the accepting thread has left it. */
	public void stop() throws IOException, InterruptedException {
		server.close();
		acceptor.join();
	}

	public static void main(String[] args) throws Exception {
		PrismServer s = new PrismServer(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : VERSION);
		System.out.println("PRISM stand-in listening on port " + s.getPort());
		Thread.currentThread().join();
	}

	static class Refused extends Exception {
		final int code;

		Refused(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	void serve(Socket sock) {
		try {
			DataInputStream in = new DataInputStream(sock.getInputStream());
			OutputStream out = sock.getOutputStream();
			byte[] head = new byte[8];
			while (true) {
				try {
					in.readFully(head);
				} catch (EOFException e) {
					break;
				}
				ByteBuffer h = le(head);
				int cmd = h.getInt();
				byte[] body = new byte[h.getInt()];
				in.readFully(body);
				int code = 0;
				byte[] reply;
				try {
					reply = handle(cmd, le(body));
				} catch (Refused r) {
					code = r.code;
					reply = r.getMessage().getBytes(CS);
				}
				ByteArrayOutputStream o = new ByteArrayOutputStream();
				put(o, code, reply.length);
				o.write(reply);
				out.write(o.toByteArray());
				out.flush();
			}
			sock.close();
		} catch (IOException e) {
			// the client went away
		}
	}

	synchronized byte[] handle(int cmd, ByteBuffer in) throws Refused {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		switch (cmd) {
		case 1:
			break;
		case 2:
			put(o, version, mode, queries.size());
			putString(o, "UTF-8");
			break;
		case 3:
			put(o, fields.size());
			for (String[] f : fields) {
				put(o, Integer.parseInt(f[0]), Integer.parseInt(f[2]), Integer.parseInt(f[3]));
				putString(o, f[1]);
			}
			break;
		case 10: {
			editOnly();
			int id = in.getInt();
			queries.put(id, readQuery(in));
			put(o, new ArrayList<Integer>(queries.keySet()).indexOf(id));
			break;
		}
		case 11: {
			editOnly();
			int id = 0;
			while (queries.containsKey(id)) {
				id++;
			}
			queries.put(id, readQuery(in));
			put(o, id);
			break;
		}
		case 12:
		case 13:
			int m = cmd == 12 ? EDIT_MODE : WORK_MODE;
			put(o, mode == m ? 0 : 1);
			mode = m;
			break;
		case 14:
			editOnly();
			queries.clear();
			put(o, 0);
			break;
		case 15:
		case 16:
			if (mode != WORK_MODE) {
				put(o, 1);
				break;
			}
			put(o, 0);
			for (int n = cmd == 15 ? 1 : in.getInt(); n > 0; n--) {
				matches(o, readDoc(in));
			}
			break;
		case 17:
			wordCloud(o, in);
			break;
		default:
			throw new Refused(9, "unknown command " + cmd);
		}
		return o.toByteArray();
	}

	void editOnly() throws Refused {
		if (mode != EDIT_MODE) {
			throw new Refused(3, "PRISM is in WORK_MODE, change to EDIT_MODE first");
		}
	}

	/** Reads the header and gives its maxKeyWords; the buffer is left after the header. */
	static int skipHeader(ByteBuffer in) {
		int base = in.position();
		int maxKeyWords = in.getShort(base + 16);
		in.position(base + HEADER_FIXED);
		int tableLen = in.getShort();
		in.position(in.position() + tableLen);
		return maxKeyWords;
	}

	/** The criteria records: {sn, word} or {op}. */
	static List<Object[]> readQuery(ByteBuffer in) {
		int subCritNum = in.getShort(in.position() + 10);
		skipHeader(in);
		List<Object[]> recs = new ArrayList<Object[]>();
		for (int i = 0; i < subCritNum; i++) {
			int code = in.getInt();
			recs.add(code >= 0 ? new Object[] { code, getString(in) } : new Object[] { code });
		}
		return recs;
	}

	static Map<Integer, String> readDoc(ByteBuffer in) {
		Map<Integer, String> doc = new HashMap<Integer, String>();
		for (int n = in.getInt(); n > 0; n--) {
			int sn = in.getInt();
			doc.put(sn, getString(in));
		}
		return doc;
	}

	/** Writes the ids of the queries that the document matches, in the order they were added. */
	void matches(ByteArrayOutputStream o, Map<Integer, String> doc) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Map.Entry<Integer, List<Object[]>> q : queries.entrySet()) {
			Deque<Boolean> stack = new ArrayDeque<Boolean>();
			for (Object[] rec : q.getValue()) {
				int code = (Integer) rec[0];
				if (code >= 0) {
					String text = doc.get(code);
					stack.push(text != null && text.contains((String) rec[1]));
					continue;
				}
				boolean b = stack.pop(), a = stack.pop();
				stack.push(code == -1 ? a && b : code == -2 ? a || b : code == -3 ? a && !b : a || !b);
			}
			if (stack.size() == 1 && stack.pop()) {
				ids.add(q.getKey());
			}
		}
		put(o, ids.size());
		for (int id : ids) {
			put(o, id);
		}
	}

	static void wordCloud(ByteArrayOutputStream o, ByteBuffer in) {
		int maxKeyWords = skipHeader(in);
		int texts = in.getInt();
		final Map<String, Integer> docnum = new HashMap<String, Integer>();
		for (int i = 0; i < texts; i++) {
			Set<String> words = new HashSet<String>();
			for (String w : getString(in).split("[\\s\\p{Punct}\\p{IsPunctuation}]+")) {
				if (!w.isEmpty()) {
					words.add(w);
				}
			}
			for (String w : words) {
				docnum.put(w, docnum.containsKey(w) ? docnum.get(w) + 1 : 1);
			}
		}
		List<String> words = new ArrayList<String>(docnum.keySet());
		Collections.sort(words, new Comparator<String>() {
			public int compare(String a, String b) {
				int c = docnum.get(b) - docnum.get(a);
				return c != 0 ? c : a.compareTo(b);
			}
		});
		int n = Math.max(0, Math.min(maxKeyWords, words.size()));
		put(o, n);
		for (String w : words.subList(0, n)) {
			byte[] bs = w.getBytes(CS);
			put(o, bs.length + 1);
			o.write(bs, 0, bs.length);
			o.write(0);
			put(o, docnum.get(w), (int) (Math.log((double) texts / docnum.get(w)) * 100), 1);
		}
	}

	static ByteBuffer le(byte[] b) {
		return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
	}

	static void put(ByteArrayOutputStream o, int... vs) {
		ByteBuffer b = ByteBuffer.allocate(4 * vs.length).order(ByteOrder.LITTLE_ENDIAN);
		for (int v : vs) {
			b.putInt(v);
		}
		o.write(b.array(), 0, b.capacity());
	}

	static void putString(ByteArrayOutputStream o, String s) {
		byte[] bs = s.getBytes(CS);
		put(o, bs.length);
		o.write(bs, 0, bs.length);
	}

	static String getString(ByteBuffer in) {
		byte[] bs = new byte[in.getInt()];
		in.get(bs);
		return new String(bs, CS);
	}
}
