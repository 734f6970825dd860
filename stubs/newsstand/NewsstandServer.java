// Stand-in for the newsstand's servers (not to be had here): login, the user web service, the issue
// download, thumbnails, the status page and the store pages, worked out from the app's requests and
// served from the data beside this file (server.properties, users.txt, issues.txt and each issue's
// NAME.txt, NAME.xml and NAME.png; the PDFs are made from NAME.txt with PDFBox at start).
//
// Use (tests and the start):
//   NewsstandServer server = new NewsstandServer();  // data from stubs/newsstand in the working directory
//   server.start();         // listens on 127.0.0.1, on a free port (getPort())
//   server.useAsProxy();    // http.proxyHost/http.proxyPort -> this server, so the app's hosts reach it
//   ...
//   server.stop();
// State a test may read or set: reset() (back to the data files), getCalls() (what arrived, in order:
// "login alice OK", "QueryPendingIssuesV4 7", "DownloadComplete 7 1001", "DenyIssue 7 1001",
// "download 7 1001 from=8192"; refused ones end in NOTFOUND or REFUSED), getPending(userId) (issue
// ids), getArchive(issueId) (the RAR bytes served), setStatus("NOTOK") (the status page answer) and
// setSlow(true) (archives sent 1 KB at a time, 100 ms apart, so a download can be caught half-way).
// An issue is pending for its owners (issues.txt) until the owner reports it DownloadComplete (it stays
// downloadable) or denies it (DenyIssue: it is no longer the owner's).
//
// Hosts and paths, dispatched from the absolute-form request lines a proxy receives:
//   t.library.example     /android/login.aspx?u=&p=&s=  -> OK:<userId>, or INVALID
//   www.issuehub.example  /mobile/user.asmx (SOAP 1.1)   -> QueryPendingIssuesV4, DownloadComplete, DenyIssue
//   www.newsstand.example /mobile/dfproc_bin.aspx?type=android&from=&to=&id=<userId>, header EnaIssue
//                         (Base64 of the issue's file name) -> the issue's RAR archive from byte `from` on
//   t.newsstand.example   /android -> status page; /android/<page> -> store pages; /thumbs/NAME.png
package newsstand;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class NewsstandServer {

	private static class Issue {
		String[] fields; // id, publication id, publication, title, number, publisher id, publisher, type, date, name
		List<String> owners;
		byte[] archive;
		byte[] thumbnail;
	}

	private final File dataDir;
	private final Properties settings = new Properties();
	private final Map<String, String[]> users = new LinkedHashMap<>();
	private final Map<String, Issue> issues = new LinkedHashMap<>();
	private final Map<String, Set<String>> owned = new HashMap<>();
	private final Map<String, Set<String>> delivered = new HashMap<>();
	private final List<String> calls = new CopyOnWriteArrayList<>();
	private volatile String status;
	private volatile boolean slow;
	private HttpServer http;
	private ExecutorService executor;

	public NewsstandServer() throws IOException {
		this(new File("stubs/newsstand"));
	}

	public NewsstandServer(File dataDir) throws IOException {
		this.dataDir = dataDir;
		try (InputStream in = new FileInputStream(new File(dataDir, "server.properties"))) {
			settings.load(in);
		}
		for (String[] user : rows("users.txt"))
			users.put(user[0], user);
		for (String[] row : rows("issues.txt")) {
			Issue issue = new Issue();
			issue.fields = Arrays.copyOf(row, 10);
			issue.owners = Arrays.asList(row[10].split(","));
			String name = row[9];
			issue.archive = rar(new String[] { name + ".pdf", name + ".xml" },
					new byte[][] { pdf(row[3], read(name + ".txt")), Files.readAllBytes(new File(dataDir, name + ".xml").toPath()) });
			issue.thumbnail = Files.readAllBytes(new File(dataDir, name + ".png").toPath());
			issues.put(row[0], issue);
		}
		reset();
	}

	/** Back to the state the data files give: owners' pending issues, status, no calls, not slow. */
	public synchronized void reset() {
		owned.clear();
		delivered.clear();
		for (String userId : users.keySet()) {
			owned.put(userId, new LinkedHashSet<String>());
			delivered.put(userId, new LinkedHashSet<String>());
		}
		for (Issue issue : issues.values())
			for (String owner : issue.owners)
				owned.get(owner).add(issue.fields[0]);
		calls.clear();
		status = settings.getProperty("status");
		slow = false;
	}

	public void start() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		executor = Executors.newCachedThreadPool();
		http.setExecutor(executor);
		http.createContext("/", exchange -> {
			try {
				dispatch(exchange);
			} catch (Exception e) {
				try {
					reply(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
				} catch (IOException ignored) {
					// the client has gone
				}
			} finally {
				exchange.close();
			}
		});
		http.start();
	}

	public void stop() {
		if (http != null) {
			http.stop(0);
			executor.shutdownNow();
			http = null;
		}
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** Points the JVM's standard proxy settings at this server. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(getPort()));
	}

	public List<String> getCalls() {
		return new ArrayList<>(calls);
	}

	public synchronized List<String> getPending(String userId) {
		List<String> pending = new ArrayList<>(owned.get(userId));
		pending.removeAll(delivered.get(userId));
		return pending;
	}

	public byte[] getArchive(String issueId) {
		return issues.get(issueId).archive;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setSlow(boolean slow) {
		this.slow = slow;
	}

	private void dispatch(HttpExchange exchange) throws Exception {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
		String path = uri.getPath();
		Map<String, String> query = query(uri.getRawQuery());
		if ("t.library.example".equals(host) && "/android/login.aspx".equals(path)) {
			reply(exchange, 200, "text/plain; charset=utf-8", login(query).getBytes(StandardCharsets.UTF_8));
		} else if ("www.issuehub.example".equals(host) && "/mobile/user.asmx".equals(path) && "POST".equals(exchange.getRequestMethod())) {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			reply(exchange, 200, "text/xml; charset=utf-8", soap(body).getBytes(StandardCharsets.UTF_8));
		} else if ("www.newsstand.example".equals(host) && "/mobile/dfproc_bin.aspx".equals(path) && "POST".equals(exchange.getRequestMethod())) {
			download(exchange, query);
		} else if ("t.newsstand.example".equals(host) && "/android".equals(path)) {
			reply(exchange, 200, "text/html; charset=utf-8", ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8));
		} else if ("t.newsstand.example".equals(host) && path.startsWith("/android/")) {
			reply(exchange, 200, "text/html; charset=utf-8", storePage(path.substring(9), query.get("q")).getBytes(StandardCharsets.UTF_8));
		} else if ("t.newsstand.example".equals(host) && path.startsWith("/thumbs/") && issueByName(path.substring(8).replace(".png", "")) != null) {
			reply(exchange, 200, "image/png", issueByName(path.substring(8).replace(".png", "")).thumbnail);
		} else {
			reply(exchange, 404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8));
		}
	}

	// p and s are an 8-character salt followed by Base64 of AES/CBC (zero IV) keyed with salt + suffix.
	private String login(Map<String, String> query) {
		String name = query.get("u");
		String password = decryptLogin(query.get("p"));
		for (String[] user : users.values()) {
			if (user[1].equals(name) && user[2].equals(password) && decryptLogin(query.get("s")) != null) {
				calls.add("login " + name + " OK");
				return "OK:" + user[0];
			}
		}
		calls.add("login " + name + " INVALID");
		return "INVALID";
	}

	private String decryptLogin(String value) {
		try {
			byte[] key = (value.substring(0, 8) + settings.getProperty("login.keySuffix")).getBytes(StandardCharsets.UTF_8);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
			return new String(cipher.doFinal(Base64.getDecoder().decode(value.substring(8))), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	private synchronized String soap(String body) throws Exception {
		String action = body.contains("QueryPendingIssuesV4") ? "QueryPendingIssuesV4"
				: body.contains("DownloadComplete") ? "DownloadComplete" : body.contains("DenyIssue") ? "DenyIssue" : null;
		String userId = element(body, "userid");
		String issueId = element(body, "pbiid");
		String result;
		if (action == null) {
			return fault("Unknown operation");
		} else if (!settings.getProperty("service.user").equals(element(body, "username"))
				|| !settings.getProperty("service.password").equals(element(body, "password"))) {
			result = "<Error>Header Authentication Failed</Error>";
		} else if (!users.containsKey(userId)) {
			result = "<Error>User Invalid ID</Error>";
		} else if ("QueryPendingIssuesV4".equals(action)) {
			calls.add(action + " " + userId);
			result = Base64.getEncoder().encodeToString(encryptList(userId, issueList(getPending(userId))));
		} else if (!owned.get(userId).contains(issueId)) {
			calls.add(action + " " + userId + " " + issueId + " NOTFOUND");
			result = "<Error>Not Found</Error>";
		} else {
			calls.add(action + " " + userId + " " + issueId);
			if ("DownloadComplete".equals(action)) {
				delivered.get(userId).add(issueId);
			} else {
				owned.get(userId).remove(issueId);
				delivered.get(userId).remove(issueId);
			}
			result = "true";
		}
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<" + action + "Response xmlns=\"http://www.issuehub.example\"><" + action + "Result>" + result + "</" + action + "Result></"
				+ action + "Response></soap:Body></soap:Envelope>";
	}

	private static String fault(String message) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + message + "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
	}

	private static String element(String xml, String name) {
		Matcher m = Pattern.compile("<(?:\\w+:)?" + name + ">([^<]*)</").matcher(xml);
		return m.find() ? m.group(1).trim() : null;
	}

	// The plain text of the list: one Issue element per issue, its first child naming the file.
	private String issueList(List<String> issueIds) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><Issues>");
		for (String id : issueIds) {
			Issue issue = issues.get(id);
			String[] f = issue.fields;
			xml.append("<Issue id=\"").append(f[0]).append("\" pbnid=\"").append(f[1]).append("\" pbnname=\"").append(escape(f[2]))
					.append("\" title=\"").append(escape(f[3])).append("\" issueno=\"").append(f[4]).append("\" pbl_id=\"").append(f[5])
					.append("\" pbl_name=\"").append(escape(f[6])).append("\" thumbnail=\"http://t.newsstand.example/thumbs/").append(f[9])
					.append(".png\" filesize=\"").append(issue.archive.length).append("\" issuetype=\"").append(f[7])
					.append("\" pdf=\"true\" date=\"").append(f[8]).append("\"><File url=\"").append(f[9]).append("\"/></Issue>");
		}
		return xml.append("</Issues>").toString();
	}

	// AES/CBC with a zero IV, keyed with user id + service user + secret, cut or zero-padded to 16 bytes.
	private byte[] encryptList(String userId, String xml) throws Exception {
		byte[] key = Arrays.copyOf((userId + settings.getProperty("service.user") + settings.getProperty("service.secret"))
				.getBytes(StandardCharsets.UTF_8), 16);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		return cipher.doFinal(xml.getBytes(StandardCharsets.UTF_8));
	}

	private void download(HttpExchange exchange, Map<String, String> query) throws Exception {
		String userId = query.get("id");
		String ena = exchange.getRequestHeaders().getFirst("EnaIssue");
		Issue issue = ena == null ? null : issueByName(new String(Base64.getDecoder().decode(ena), StandardCharsets.UTF_8));
		long from = query.containsKey("from") ? Long.parseLong(query.get("from")) : 0;
		boolean allowed;
		synchronized (this) {
			allowed = issue != null && owned.containsKey(userId) && owned.get(userId).contains(issue.fields[0]);
		}
		if (!allowed || from < 0 || from > issue.archive.length) {
			calls.add("download " + userId + " " + (issue == null ? "?" : issue.fields[0]) + " from=" + from + " REFUSED");
			reply(exchange, allowed ? 416 : 403, "text/plain; charset=utf-8", "Refused".getBytes(StandardCharsets.UTF_8));
			return;
		}
		calls.add("download " + userId + " " + issue.fields[0] + " from=" + from);
		int length = issue.archive.length - (int) from;
		exchange.getResponseHeaders().set("Content-Type", "application/x-rar-compressed");
		exchange.sendResponseHeaders(200, length == 0 ? -1 : length);
		OutputStream out = exchange.getResponseBody();
		for (int pos = (int) from; pos < issue.archive.length; pos += 1024) {
			out.write(issue.archive, pos, Math.min(1024, issue.archive.length - pos));
			if (slow) {
				out.flush();
				Thread.sleep(100);
			}
		}
		out.close();
	}

	private String storePage(String page, String search) {
		String type = "books".equals(page) ? "book" : "magazines".equals(page) ? "periodic" : "newspapers".equals(page) ? "newspaper" : null;
		boolean lists = type != null || "".equals(page) || "newarrivals".equals(page) || "search".equals(page);
		List<Issue> shown = new ArrayList<>();
		for (Issue issue : issues.values()) {
			String text = (issue.fields[2] + " " + issue.fields[3]).toLowerCase();
			if (lists && (type == null || type.equals(issue.fields[7])) && (search == null || text.contains(search.toLowerCase())))
				shown.add(issue);
		}
		if ("newarrivals".equals(page))
			shown.sort((a, b) -> b.fields[8].compareTo(a.fields[8]));
		String title = page.isEmpty() ? "Featured" : Character.toUpperCase(page.charAt(0)) + page.substring(1);
		StringBuilder html = new StringBuilder("<html><head><title>").append(escape(title)).append("</title></head><body><h1>")
				.append(escape(title)).append("</h1>");
		for (Issue issue : shown)
			html.append("<div class=\"issue\"><img src=\"/thumbs/").append(issue.fields[9]).append(".png\"/><p>").append(escape(issue.fields[2]))
					.append(" - ").append(escape(issue.fields[3])).append(" (").append(issue.fields[8]).append(")</p></div>");
		if (lists && shown.isEmpty())
			html.append("<p>Nothing here yet.</p>");
		return html.append("</body></html>").toString();
	}

	private Issue issueByName(String name) {
		for (Issue issue : issues.values())
			if (issue.fields[9].equals(name))
				return issue;
		return null;
	}

	private static void reply(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> values = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		return values;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
	}

	private List<String[]> rows(String name) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : read(name).split("\n"))
			if (!line.trim().isEmpty() && !line.startsWith("#"))
				rows.add(line.trim().split(";"));
		return rows;
	}

	// Pages are separated by a line "----", paragraphs by an empty line; "# " starts a heading.
	private static byte[] pdf(String title, String text) throws IOException {
		try (PDDocument document = new PDDocument()) {
			document.getDocumentInformation().setTitle(title);
			for (String pageText : text.split("\n----\n")) {
				PDPage page = new PDPage(PDRectangle.A5);
				document.addPage(page);
				// Content left uncompressed, so the text is plain in the file.
				try (PDPageContentStream content = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.OVERWRITE, false)) {
					content.beginText();
					content.newLineAtOffset(40, page.getMediaBox().getHeight() - 50);
					for (String paragraph : pageText.trim().split("\n\\s*\n")) {
						boolean heading = paragraph.startsWith("# ");
						PDType1Font font = heading ? PDType1Font.HELVETICA_BOLD : PDType1Font.HELVETICA;
						float size = heading ? 13 : 10;
						content.setFont(font, size);
						StringBuilder line = new StringBuilder();
						for (String word : paragraph.replaceFirst("^# ", "").split("\\s+")) {
							if (line.length() > 0 && font.getStringWidth(line + " " + word) / 1000 * size > page.getMediaBox().getWidth() - 80) {
								content.showText(line.toString());
								content.newLineAtOffset(0, -size * 1.4f);
								line.setLength(0);
							}
							line.append(line.length() > 0 ? " " : "").append(word);
						}
						content.showText(line.toString());
						content.newLineAtOffset(0, -size * 2.2f);
					}
					content.endText();
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			document.save(out);
			return out.toByteArray();
		}
	}

	// A RAR 4 archive with stored entries: marker block, main header, file headers each followed by
	// the file's bytes, end block. Header CRCs are the low 16 bits of the CRC32 from the type byte on.
	public static byte[] rar(String[] names, byte[][] contents) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00 }, 0, 7);
		block(out, 0x73, 0, new byte[6]);
		for (int i = 0; i < names.length; i++) {
			byte[] name = names[i].getBytes(StandardCharsets.US_ASCII);
			CRC32 crc = new CRC32();
			crc.update(contents[i]);
			ByteBuffer header = ByteBuffer.allocate(25 + name.length).order(ByteOrder.LITTLE_ENDIAN);
			header.putInt(contents[i].length).putInt(contents[i].length).put((byte) 2).putInt((int) crc.getValue())
					.putInt(0x5b410000).put((byte) 20).put((byte) 0x30).putShort((short) name.length).putInt(0x20).put(name);
			block(out, 0x74, 0x8000, header.array());
			out.write(contents[i], 0, contents[i].length);
		}
		block(out, 0x7b, 0x4000, new byte[0]);
		return out.toByteArray();
	}

	private static void block(ByteArrayOutputStream out, int type, int flags, byte[] rest) {
		ByteBuffer header = ByteBuffer.allocate(7 + rest.length).order(ByteOrder.LITTLE_ENDIAN);
		header.putShort((short) 0).put((byte) type).putShort((short) flags).putShort((short) (7 + rest.length)).put(rest);
		CRC32 crc = new CRC32();
		crc.update(header.array(), 2, header.capacity() - 2);
		header.putShort(0, (short) crc.getValue());
		out.write(header.array(), 0, header.capacity());
	}
}
