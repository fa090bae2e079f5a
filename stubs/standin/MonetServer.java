/*
 * Stand-in for the MonetDB server, with its lazy-loading extensions for seismic data files, that
 * Database reaches through the real MonetDB JDBC driver. It is not that server: it speaks MAPI 9 on
 * localhost, hands the SQL on to an in-memory H2 database, statement by statement, and loads the
 * plain-text files of its vault folder into mseed.data the first time a statement reads data or
 * dataview; select dumpcache() tells which files it has loaded so far.
 * Settings (system properties): standin.port (50000), standin.user and standin.password
 * (monetdb, monetdb), standin.vault (stubs/vault).
 */
package standin;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MonetServer implements Closeable {
	private static final Pattern READS_DATA = Pattern.compile("(?i)\\b(data|dataview)\\b");
	private static final Pattern PLAIN_EXPLAIN = Pattern.compile("(?is)explain\\s+(?!analyze\\b)(.*)");
	private static final Pattern DUMPCACHE = Pattern.compile("(?i)select\\s+dumpcache\\s*\\(\\s*\\)");
	private static final int BLOCK = 8190;
	private static final AtomicInteger databases = new AtomicInteger();

	private final String user;
	private final String password;
	private final File vault;
	private final String url = "jdbc:h2:mem:standin" + databases.incrementAndGet() + ";DB_CLOSE_DELAY=-1";
	/* the vault files loaded so far, in order, with their row counts */
	private final Map<String, Integer> loaded = new LinkedHashMap<String, Integer>();
	private final ServerSocket serverSocket;

	public static void main(String[] args) throws Exception {
		new MonetServer(Integer.getInteger("standin.port", 50000), System.getProperty("standin.user", "monetdb"),
				System.getProperty("standin.password", "monetdb"), new File(System.getProperty("standin.vault", "stubs/vault")));
		System.out.println("database stand-in listening on localhost:" + Integer.getInteger("standin.port", 50000));
		Thread.currentThread().join();
	}

	public MonetServer(int port, String user, String password, File vault) throws IOException, SQLException {
		this.user = user;
		this.password = password;
		this.vault = vault;
		try (Connection con = DriverManager.getConnection(url); Statement st = con.createStatement()) {
			st.execute("CREATE SCHEMA mseed");
			st.execute("CREATE TABLE mseed.files (file_location VARCHAR(1024) PRIMARY KEY, station VARCHAR(16), channel VARCHAR(16))");
			st.execute("CREATE TABLE mseed.data (file_location VARCHAR(1024), sample_time TIMESTAMP, sample_value INT)");
			st.execute("CREATE VIEW mseed.dataview AS SELECT f.station, f.channel, d.sample_time, d.sample_value"
					+ " FROM mseed.files f JOIN mseed.data d ON f.file_location = d.file_location");
			PreparedStatement insert = con.prepareStatement("INSERT INTO mseed.files VALUES (?, ?, ?)");
			for (File file : vaultFiles()) {
				String[] stationChannel = Files.readAllLines(file.toPath()).get(0).trim().split("\\s+");
				insert.setString(1, file.getAbsolutePath());
				insert.setString(2, stationChannel[0]);
				insert.setString(3, stationChannel[1]);
				insert.executeUpdate();
			}
		}
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::accept);
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public void close() throws IOException {
		serverSocket.close();
	}

	private File[] vaultFiles() {
		File[] files = vault.listFiles(File::isFile);
		Arrays.sort(files);
		return files;
	}

	private void accept() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				new Thread(() -> session(socket)).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void session(Socket socket) {
		try (socket; Connection con = DriverManager.getConnection(url)) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			String salt = HexFormat.of().toHexDigits(new SecureRandom().nextLong());
			send(out, salt + ":mserver:9:SHA512,SHA256,SHA1:LIT:SHA512:");
			String[] login = read(in).split(":");
			if (login.length < 4 || !login[1].equals(user) || !login[2].equalsIgnoreCase(saltedHash(login[2], salt))) {
				send(out, "!InvalidCredentialsException:checkCredentials:invalid credentials for user '"
						+ (login.length > 1 ? login[1] : "") + "'\n");
				return;
			}
			send(out, "");
			for (String message = read(in); message != null; message = read(in)) {
				send(out, message.startsWith("s") ? query(con, message.substring(1)) : "");
			}
		} catch (IOException | SQLException e) {
			// the client went away
		}
	}

	/* {ALGORITHM}hex(ALGORITHM(hex(SHA512(password)) + salt)), with the algorithm that the client chose */
	private String saltedHash(String clientHash, String salt) {
		try {
			String algorithm = clientHash.substring(1, clientHash.indexOf('}'));
			String passwordHash = hex("SHA-512", password);
			return "{" + algorithm + "}" + hex(algorithm.replace("SHA", "SHA-"), passwordHash + salt);
		} catch (GeneralSecurityException | RuntimeException e) {
			return null;
		}
	}

	private static String hex(String algorithm, String text) throws GeneralSecurityException {
		return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	/* a message is a run of blocks, each after a 2-byte little-endian header: length << 1 | last */
	private static String read(DataInputStream in) throws IOException {
		StringBuilder message = new StringBuilder();
		int header = 0;
		while ((header & 1) == 0) {
			int low = in.read();
			if (low < 0) {
				return null;
			}
			header = low | in.readUnsignedByte() << 8;
			byte[] block = new byte[header >> 1];
			in.readFully(block);
			message.append(new String(block, StandardCharsets.UTF_8));
		}
		return message.toString();
	}

	private static void send(OutputStream out, String message) throws IOException {
		byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
		int offset = 0;
		do {
			int length = Math.min(BLOCK, bytes.length - offset);
			int header = length << 1 | (offset + length == bytes.length ? 1 : 0);
			out.write(new byte[] { (byte) header, (byte) (header >> 8) });
			out.write(bytes, offset, length);
			offset += length;
		} while (offset < bytes.length);
		out.flush();
	}

	/* answers each statement in turn; an error ends the message */
	private String query(Connection con, String sql) {
		StringBuilder response = new StringBuilder();
		for (String statement : statements(sql)) {
			try {
				response.append(execute(con, statement));
			} catch (SQLException e) {
				response.append('!').append(e.getSQLState()).append('!').append(e.getMessage().replaceAll("\\s+", " ")).append('\n');
				break;
			}
		}
		return response.toString();
	}

	/* splits at the semicolons outside quoted strings */
	private static List<String> statements(String sql) {
		List<String> statements = new ArrayList<String>();
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i <= sql.length(); i++) {
			if (i < sql.length() && sql.charAt(i) == '\'') {
				quoted = !quoted;
			} else if (i == sql.length() || sql.charAt(i) == ';' && !quoted) {
				String statement = sql.substring(start, i).trim();
				if (!statement.isEmpty()) {
					statements.add(statement);
				}
				start = i + 1;
			}
		}
		return statements;
	}

	private String execute(Connection con, String sql) throws SQLException {
		String keyword = sql.split("\\s+", 2)[0].toLowerCase();
		// SET and DECLARE are acknowledged as done without being run, which is unlike MonetDB,
		// which executes them, so a schema or variable they set has no effect in this stub.
		if (keyword.equals("set") || keyword.equals("declare")) {
			return "&3 0 0\n";
		}
		if (DUMPCACHE.matcher(sql).matches()) {
			return dumpcache();
		}
		Matcher plainExplain = PLAIN_EXPLAIN.matcher(sql);
		boolean plain = plainExplain.matches();
		if (!plain && READS_DATA.matcher(sql).find()) {
			load(con);
		}
		try (Statement st = con.createStatement()) {
			// EXPLAIN answers with H2's plan text, or with the statement text itself for a
			// statement H2 cannot explain, where MonetDB gives its MAL plan.
			if (keyword.equals("explain")) {
				String plan;
				try (ResultSet rs = st.executeQuery(sql)) {
					rs.next();
					plan = rs.getString(1);
				} catch (SQLException e) {
					// H2 explains queries alone: other statements are parsed and stand for their own plan
					if (!plain) {
						throw e;
					}
					plan = plainExplain.group(1).trim();
					con.prepareStatement(plan).close();
				}
				return clob("explain", plan.split("\n"));
			}
			if (!st.execute(sql)) {
				return keyword.matches("insert|update|delete|merge") ? "&2 " + st.getUpdateCount() + " -1\n" : "&3 0 0\n";
			}
			ResultSet rs = st.getResultSet();
			ResultSetMetaData meta = rs.getMetaData();
			int columns = meta.getColumnCount();
			String[][] header = new String[3][columns];
			for (int i = 0; i < columns; i++) {
				String table = meta.getTableName(i + 1);
				header[0][i] = table.isEmpty() ? "sys.%" + (i + 1) : (meta.getSchemaName(i + 1) + "." + table).toLowerCase();
				header[1][i] = meta.getColumnLabel(i + 1).toLowerCase();
				header[2][i] = monetType(meta.getColumnType(i + 1));
			}
			List<String[]> rows = new ArrayList<String[]>();
			while (rs.next()) {
				String[] row = new String[columns];
				for (int i = 0; i < columns; i++) {
					String value = rs.getString(i + 1);
					row[i] = value != null && header[2][i].equals("boolean") ? value.toLowerCase() : value;
				}
				rows.add(row);
			}
			return table(header, rows);
		}
	}

	private static String monetType(int type) {
		switch (type) {
		case Types.TINYINT: return "tinyint";
		case Types.SMALLINT: return "smallint";
		case Types.INTEGER: return "int";
		case Types.BIGINT: return "bigint";
		case Types.REAL: return "real";
		case Types.FLOAT:
		case Types.DOUBLE: return "double";
		case Types.DECIMAL:
		case Types.NUMERIC: return "decimal";
		case Types.BOOLEAN: return "boolean";
		case Types.DATE: return "date";
		case Types.TIME: return "time";
		case Types.TIMESTAMP: return "timestamp";
		case Types.CLOB: return "clob";
		default: return "varchar";
		}
	}

	/* a result of one clob column, a row for each value */
	private static String clob(String name, String... values) {
		List<String[]> rows = new ArrayList<String[]>();
		for (String value : values) {
			rows.add(new String[] { value });
		}
		return table(new String[][] { { "sys.%1" }, { name }, { "clob" } }, rows);
	}

	/* &1 with the header lines table_name, name, type and length, then the tuples */
	private static String table(String[][] header, List<String[]> rows) {
		int columns = header[1].length;
		String[] lengths = new String[columns];
		StringBuilder tuples = new StringBuilder();
		int[] length = new int[columns];
		for (String[] row : rows) {
			tuples.append("[ ");
			for (int i = 0; i < columns; i++) {
				String value = row[i];
				boolean string = header[2][i].equals("varchar") || header[2][i].equals("clob");
				length[i] = Math.max(length[i], value == null ? 4 : value.length());
				tuples.append(i > 0 ? ",\t" : "").append(value == null ? "NULL" : string ? quote(value) : value);
			}
			tuples.append("\t]\n");
		}
		for (int i = 0; i < columns; i++) {
			lengths[i] = String.valueOf(Math.max(length[i], 1));
		}
		return "&1 0 " + rows.size() + " " + columns + " " + rows.size() + "\n"
				+ "% " + String.join(",\t", header[0]) + " # table_name\n"
				+ "% " + String.join(",\t", header[1]) + " # name\n"
				+ "% " + String.join(",\t", header[2]) + " # type\n"
				+ "% " + String.join(",\t", lengths) + " # length\n" + tuples;
	}

	private static String quote(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\t", "\\t").replace("\r", "\\r")
				.replace("\n", "\\n") + "\"";
	}

	/* loads each vault file not loaded yet into mseed.data and remembers it */
	private synchronized void load(Connection con) throws SQLException {
		try (PreparedStatement insert = con.prepareStatement("INSERT INTO mseed.data VALUES (?, ?, ?)")) {
			for (File file : vaultFiles()) {
				String location = file.getAbsolutePath();
				if (loaded.containsKey(location)) {
					continue;
				}
				List<String> lines = Files.readAllLines(file.toPath());
				for (String line : lines.subList(1, lines.size())) {
					String sample = line.trim();
					int split = sample.lastIndexOf(' ');
					if (split > 0) {
						insert.setString(1, location);
						insert.setTimestamp(2, Timestamp.valueOf(sample.substring(0, split)));
						insert.setInt(3, Integer.parseInt(sample.substring(split + 1)));
						insert.addBatch();
					}
				}
				loaded.put(location, insert.executeBatch().length);
			}
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}

	private synchronized String dumpcache() {
		StringBuilder dump = new StringBuilder("  rows  Instr\n");
		for (Map.Entry<String, Integer> file : loaded.entrySet()) {
			dump.append(String.format("%6d  (,,,) \"%s\"\n", file.getValue(), file.getKey()));
		}
		return clob("dumpcache", dump.toString());
	}
}
