/*
 * STAND-IN for the database server, which cannot be had here. It is not part of the driver: a
 * small server that speaks the driver's wire protocol (PostgreSQL v3 framing with the
 * CommandDescription message and the extended ParameterDescription) and hands the SQL work to an
 * in-memory H2 database, made at start from schema.sql and catalog.sql beside this file.
 * Settings (system properties): standin.port (5433), standin.database (vdb), and for Kerberos
 * logins standin.principal and standin.keytab. Without Kerberos it trusts the user.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.Subject;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;

/** The stand-in server: one thread a session, all sharing one H2 connection. */
public class StandInServer implements AutoCloseable
{
    private static final Pattern COPY = Pattern.compile(
        "(?is)\\s*COPY\\s+([\\w.]+)\\s*(\\([^)]*\\))?\\s+FROM\\s+(LOCAL\\s+)?STDIN\\b.*");
    private static final Pattern INSERT = Pattern.compile(
        "(?is)\\s*INSERT\\s+INTO\\s+([\\w.]+)\\s*(\\([^)]*\\))?\\s*VALUES\\s*\\(\\s*\\?[\\s,?]*\\)\\s*");

    private final ServerSocket m_serverSocket;
    private final Connection m_db;
    private final Subject m_kerberosSubject;

    /**
     * @param port The port to listen on (0: any free port).
     * @param kerberosSubject The service's logged-in Subject when logins use Kerberos, or null.
     */
    public StandInServer(int port, String database, Subject kerberosSubject) throws Exception
    {
        m_kerberosSubject = kerberosSubject;
        m_db = DriverManager.getConnection(
            "jdbc:h2:mem:" + database + ";DATABASE_TO_LOWER=TRUE;MODE=PostgreSQL");
        for (String file : new String[] { "schema.sql", "catalog.sql" })
        {
            try (InputStream in = StandInServer.class.getResourceAsStream(file);
                Statement statement = m_db.createStatement())
            {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                for (String sql : text.replaceAll("(?m)^--.*$", "").split(";"))
                {
                    if (!sql.isBlank())
                    {
                        statement.execute(sql);
                    }
                }
            }
        }
        m_serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptSessions, "stand-in acceptor");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception
    {
        Subject subject = null;
        if (null != System.getProperty("standin.principal"))
        {
            subject = KerberosLogin.login(System.getProperty("standin.principal"),
                System.getProperty("standin.keytab"), false);
        }
        StandInServer server = new StandInServer(Integer.getInteger("standin.port", 5433),
            System.getProperty("standin.database", "vdb"), subject);
        System.out.println("Stand-in server listening on port " + server.getPort());
        Thread.currentThread().join();
    }

    public int getPort()
    {
        return m_serverSocket.getLocalPort();
    }

    @Override
    public void close() throws Exception
    {
        m_serverSocket.close();
        m_db.close();
    }

    private void acceptSessions()
    {
        while (!m_serverSocket.isClosed())
        {
            try
            {
                Socket socket = m_serverSocket.accept();
                Thread session = new Thread(() -> new Session(socket).run(), "stand-in session");
                session.setDaemon(true);
                session.start();
            }
            catch (IOException e)
            {
                // The socket was closed: the server stops.
            }
        }
    }

    /** A message body built in order. */
    private static final class Body extends DataOutputStream
    {
        final char m_type;

        Body(char type)
        {
            super(new ByteArrayOutputStream());
            m_type = type;
        }

        Body str(String value) throws IOException
        {
            write(value.getBytes(StandardCharsets.UTF_8));
            writeByte(0);
            return this;
        }

        Body i32(int value) throws IOException
        {
            writeInt(value);
            return this;
        }

        Body i16(int value) throws IOException
        {
            writeShort(value);
            return this;
        }

        byte[] bytes()
        {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    /** A prepared statement: its text, tag, copy rewrite and the H2 statement that describes it. */
    private static final class Prepared
    {
        String m_sql;
        String m_tag;
        String m_rewrite;
        PreparedStatement m_h2;
    }

    /** One client session. */
    private final class Session
    {
        private final Socket m_socket;
        private DataInputStream m_in;
        private DataOutputStream m_out;
        private final Map<String, Prepared> m_statements = new HashMap<>();
        private Prepared m_portal;

        Session(Socket socket)
        {
            m_socket = socket;
        }

        void run()
        {
            try (Socket socket = m_socket)
            {
                m_in = new DataInputStream(socket.getInputStream());
                m_out = new DataOutputStream(socket.getOutputStream());
                // The startup packet is read and dropped, so the requested database and options
                // have no effect, whereas a PostgreSQL v3 server takes them from this packet.
                byte[] startup = new byte[m_in.readInt() - 4];
                m_in.readFully(startup);
                if (null != m_kerberosSubject && !authenticate())
                {
                    return;
                }
                send(new Body('R').i32(0));
                send(new Body('S').str("server_version").str("stand-in 1.0"));
                send(new Body('S').str("standard_conforming_strings").str("on"));
                send(new Body('S').str("client_encoding").str("UTF8"));
                // The process id and secret key are fixed at 1 and 1, where a PostgreSQL server
                // sends values that differ per session.
                send(new Body('K').i32(1).i32(1));
                sendReady();
                boolean skipping = false;
                while (true)
                {
                    char type = (char) m_in.readUnsignedByte();
                    byte[] body = new byte[m_in.readInt() - 4];
                    m_in.readFully(body);
                    if ('X' == type)
                    {
                        return;
                    }
                    if ('S' == type)
                    {
                        skipping = false;
                        sendReady();
                        continue;
                    }
                    if (skipping)
                    {
                        continue;
                    }
                    try
                    {
                        handle(type, ByteBuffer.wrap(body));
                    }
                    catch (SQLException e)
                    {
                        sendError(e.getSQLState(), e.getMessage());
                        skipping = 'Q' != type;
                        if ('Q' == type)
                        {
                            sendReady();
                        }
                    }
                    m_out.flush();
                }
            }
            catch (Exception e)
            {
                // The client went away: the session ends.
            }
        }

        /** GSS: accepts the client's tokens with the service's credentials. */
        private boolean authenticate() throws Exception
        {
            send(new Body('R').i32(7));
            m_out.flush();
            GSSContext context = Subject.doAs(m_kerberosSubject,
                (PrivilegedExceptionAction<GSSContext>) () -> GSSManager.getInstance()
                    .createContext((GSSCredential) null));
            while (!context.isEstablished())
            {
                ByteBuffer message = readMessage('p');
                byte[] token = new byte[message.remaining()];
                message.get(token);
                byte[] reply;
                try
                {
                    reply = Subject.doAs(m_kerberosSubject,
                        (PrivilegedExceptionAction<byte[]>) () -> context.acceptSecContext(token, 0,
                            token.length));
                }
                catch (Exception e)
                {
                    sendError("28000", "GSS authentication failed: " + e.getCause());
                    m_out.flush();
                    return false;
                }
                if (null != reply)
                {
                    Body body = new Body('R').i32(8);
                    body.write(reply);
                    send(body);
                    m_out.flush();
                }
            }
            return true;
        }

        private ByteBuffer readMessage(char expected) throws IOException
        {
            char type = (char) m_in.readUnsignedByte();
            byte[] body = new byte[m_in.readInt() - 4];
            m_in.readFully(body);
            if (type != expected)
            {
                throw new IOException("expected " + expected + " but got " + type);
            }
            return ByteBuffer.wrap(body);
        }

        private void handle(char type, ByteBuffer body) throws Exception
        {
            switch (type)
            {
            case 'P':
                parse(readString(body), readString(body));
                break;
            case 'D':
                // The kind byte is skipped, so a portal name is looked up among statement names,
                // whereas PostgreSQL uses this byte to tell a statement from a portal.
                body.get();
                describe(named(readString(body)));
                break;
            case 'C':
                body.get();
                m_statements.remove(readString(body));
                send(new Body('3'));
                break;
            case 'B':
                // The portal name is ignored, only one portal is kept per session, and the
                // parameter formats and values that a PostgreSQL Bind carries are never read.
                readString(body);
                m_portal = named(readString(body));
                send(new Body('2'));
                break;
            case 'E':
                // The portal name and row limit in Execute are not read; the statement from the
                // last Bind runs.
                execute(m_portal);
                break;
            case 'Q':
                query(readString(body));
                break;
            case 'H':
                break;
            default:
                throw new SQLException("Message " + type + " is not supported by the stand-in",
                    "0A000");
            }
        }

        private Prepared named(String name) throws SQLException
        {
            Prepared statement = m_statements.get(name);
            if (null == statement)
            {
                throw new SQLException("Prepared statement " + name + " does not exist", "26000");
            }
            return statement;
        }

        /** Named: one statement, described later. Unnamed: a CommandDescription per statement. */
        private void parse(String name, String sql) throws Exception
        {
            List<Prepared> parts = new ArrayList<>();
            for (String part : "".equals(name) ? sql.split(";") : new String[] { sql })
            {
                if (parts.isEmpty() || !part.isBlank())
                {
                    parts.add(prepare(part));
                }
            }
            if ("".equals(name))
            {
                for (Prepared part : parts)
                {
                    sendCommandDescription(part);
                }
            }
            Prepared statement = parts.get(0);
            statement.m_sql = sql;
            m_statements.put(name, statement);
            send(new Body('1'));
        }

        private Prepared prepare(String sql) throws SQLException
        {
            Prepared statement = new Prepared();
            statement.m_sql = sql;
            Matcher copy = COPY.matcher(sql);
            String[] words = sql.trim().split("\\s+", 2);
            statement.m_tag = words[0].toUpperCase();
            if (copy.matches())
            {
                statement.m_tag = null == copy.group(3) ? "COPY" : "COPY_LOCAL";
                columnsOf(copy).close();
            }
            else if (!sql.isBlank())
            {
                synchronized (m_db)
                {
                    statement.m_h2 = m_db.prepareStatement(sql);
                }
                Matcher insert = INSERT.matcher(sql);
                if (insert.matches())
                {
                    statement.m_rewrite = "COPY " + insert.group(1) + " "
                        + (null == insert.group(2) ? "" : insert.group(2) + " ")
                        + "FROM LOCAL STDIN";
                }
            }
            return statement;
        }

        /** An empty query of the COPY's or INSERT's target columns. */
        private PreparedStatement columnsOf(Matcher target) throws SQLException
        {
            String columns = null == target.group(2) ? "*"
                : target.group(2).substring(1, target.group(2).length() - 1);
            synchronized (m_db)
            {
                return m_db.prepareStatement(
                    "SELECT " + columns + " FROM " + target.group(1) + " WHERE 1 = 0");
            }
        }

        private void describe(Prepared statement) throws Exception
        {
            Body parameters = new Body('t');
            ResultSetMetaData rows = null;
            if (null == statement.m_h2)
            {
                parameters.i16(0);
            }
            else
            {
                ParameterMetaData meta = statement.m_h2.getParameterMetaData();
                Matcher insert = INSERT.matcher(statement.m_sql);
                ResultSetMetaData targets = insert.matches() ? columnsOf(insert).getMetaData() : null;
                parameters.i16(meta.getParameterCount());
                for (int i = 1; i <= meta.getParameterCount(); i++)
                {
                    int[] type = serverType(meta.getParameterType(i), meta.getPrecision(i),
                        meta.getScale(i));
                    boolean notNull = ParameterMetaData.parameterNoNulls == meta.isNullable(i)
                        || (null != targets && i <= targets.getColumnCount()
                        && ResultSetMetaData.columnNoNulls == targets.isNullable(i));
                    parameters.i32(type[0]).i32(type[1]).writeByte(notNull ? 1 : 0);
                }
                rows = statement.m_h2.getMetaData();
            }
            send(parameters);
            if (null == rows || 0 == rows.getColumnCount())
            {
                send(new Body('n'));
            }
            else
            {
                sendRowDescription(rows);
            }
            sendCommandDescription(statement);
        }

        private void sendCommandDescription(Prepared statement) throws IOException
        {
            Body body = new Body('m').str(statement.m_tag);
            body.writeByte(null == statement.m_rewrite ? 0 : 1);
            send(body.str(null == statement.m_rewrite ? "" : statement.m_rewrite));
        }

        private void sendRowDescription(ResultSetMetaData rows) throws Exception
        {
            Body body = new Body('T').i16(rows.getColumnCount());
            for (int i = 1; i <= rows.getColumnCount(); i++)
            {
                int[] type = serverType(rows.getColumnType(i), rows.getPrecision(i),
                    rows.getScale(i));
                // The table oid, column number and type size are sent as 0, 0 and -1 for every
                // column, where PostgreSQL fills in the source table, column and real size.
                body.str(rows.getColumnLabel(i)).i32(0).i16(0).i32(type[0]).i16(-1).i32(type[1])
                    .i16(0);
            }
            send(body);
        }

        /** A COPY from STDIN: reads the client's data, inserts each '|'-separated line. */
        private void execute(Prepared statement) throws Exception
        {
            Matcher copy = COPY.matcher(null == statement ? "" : statement.m_sql);
            if (!copy.matches())
            {
                throw new SQLException("The stand-in executes only COPY FROM STDIN", "0A000");
            }
            int columnCount;
            String marks;
            try (PreparedStatement columns = columnsOf(copy))
            {
                ResultSetMetaData meta = columns.getMetaData();
                columnCount = meta.getColumnCount();
                List<String> names = new ArrayList<>();
                for (int i = 1; i <= columnCount; i++)
                {
                    names.add(meta.getColumnName(i));
                }
                marks = copy.group(1) + " (" + String.join(", ", names) + ") VALUES ("
                    + "?, ".repeat(columnCount - 1) + "?)";
            }
            Body copyIn = new Body('G');
            copyIn.writeByte(0);
            // The overall format is text and the column count is 0, whereas a PostgreSQL
            // CopyInResponse gives the real column count and a format for each column.
            send(copyIn.i16(0));
            m_out.flush();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (char type = (char) m_in.readUnsignedByte(); 'c' != type;
                type = (char) m_in.readUnsignedByte())
            {
                byte[] body = new byte[m_in.readInt() - 4];
                m_in.readFully(body);
                if ('f' == type)
                {
                    throw new SQLException("COPY failed: " + readString(ByteBuffer.wrap(body)),
                        "57014");
                }
                data.write(body);
            }
            m_in.readInt();
            long loaded = 0;
            long lineNumber = 0;
            String[] lines = data.toString(StandardCharsets.UTF_8).split("\r?\n");
            for (String line : 0 == data.size() ? new String[0] : lines)
            {
                lineNumber++;
                String[] fields = line.split("\\|", -1);
                boolean inserted = false;
                if (fields.length == columnCount)
                {
                    synchronized (m_db)
                    {
                        try (PreparedStatement insert = m_db.prepareStatement("INSERT INTO " + marks))
                        {
                            for (int i = 0; i < columnCount; i++)
                            {
                                insert.setString(i + 1, fields[i].isEmpty() ? null : fields[i]);
                            }
                            inserted = 1 == insert.executeUpdate();
                        }
                        catch (SQLException e)
                        {
                            inserted = false;
                        }
                    }
                }
                if (inserted)
                {
                    loaded++;
                }
                else
                {
                    byte[] row = Long.toString(lineNumber).getBytes(StandardCharsets.UTF_8);
                    Body body = new Body('D').i16(1).i32(row.length);
                    body.write(row);
                    send(body);
                }
            }
            send(new Body('C').str("COPY " + loaded));
        }

        /** The simple query protocol: rows as text, then ReadyForQuery. */
        private void query(String sql) throws Exception
        {
            synchronized (m_db)
            {
                try (Statement statement = m_db.createStatement())
                {
                    if (statement.execute(sql))
                    {
                        ResultSet rows = statement.getResultSet();
                        sendRowDescription(rows.getMetaData());
                        int count = 0;
                        for (; rows.next(); count++)
                        {
                            Body row = new Body('D').i16(rows.getMetaData().getColumnCount());
                            for (int i = 1; i <= rows.getMetaData().getColumnCount(); i++)
                            {
                                String value = rows.getString(i);
                                byte[] bytes = null == value ? null
                                    : value.getBytes(StandardCharsets.UTF_8);
                                row.i32(null == bytes ? -1 : bytes.length);
                                row.write(null == bytes ? new byte[0] : bytes);
                            }
                            send(row);
                        }
                        send(new Body('C').str("SELECT " + count));
                    }
                    else
                    {
                        // The tag is only the first word in upper case, with no row count, unlike
                        // PostgreSQL tags such as INSERT 0 1 or UPDATE 3.
                        send(new Body('C').str(sql.trim().split("\\s+")[0].toUpperCase()));
                    }
                }
            }
            sendReady();
        }

        private void sendReady() throws IOException
        {
            Body ready = new Body('Z');
            // The transaction status is always idle, even inside a transaction, unlike PostgreSQL,
            // which reports 'T' or 'E' there.
            ready.writeByte('I');
            send(ready);
            m_out.flush();
        }

        private void sendError(String sqlState, String message) throws IOException
        {
            send(new Body('E').str("SERROR").str("C" + (null == sqlState ? "XX000" : sqlState))
                .str("M" + message).str(""));
        }

        private void send(Body body) throws IOException
        {
            byte[] bytes = body.bytes();
            m_out.writeByte(body.m_type);
            m_out.writeInt(bytes.length + 4);
            m_out.write(bytes);
        }
    }

    private static String readString(ByteBuffer body)
    {
        int start = body.position();
        while (0 != body.get())
        {
        }
        return new String(body.array(), start, body.position() - start - 1, StandardCharsets.UTF_8);
    }

    /** The server's type oid and type modifier for a java.sql.Types type. */
    private static int[] serverType(int sqlType, int precision, int scale)
    {
        switch (sqlType)
        {
        case Types.BOOLEAN:
        case Types.BIT:
            return new int[] { 5, -1 };
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
            return new int[] { 6, -1 };
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE:
            return new int[] { 7, -1 };
        case Types.CHAR:
            return new int[] { 8, precision + 4 };
        case Types.DATE:
            return new int[] { 10, -1 };
        case Types.TIME:
            return new int[] { 11, -1 };
        case Types.TIMESTAMP:
            return new int[] { 12, -1 };
        case Types.TIMESTAMP_WITH_TIMEZONE:
            return new int[] { 13, -1 };
        case Types.TIME_WITH_TIMEZONE:
            return new int[] { 15, -1 };
        case Types.NUMERIC:
        case Types.DECIMAL:
            return new int[] { 16, ((precision << 16) | scale) + 4 };
        case Types.VARBINARY:
            return new int[] { 17, precision + 4 };
        case Types.CLOB:
        case Types.LONGVARCHAR:
            return new int[] { 115, -1 };
        case Types.BLOB:
        case Types.LONGVARBINARY:
            return new int[] { 116, -1 };
        case Types.BINARY:
            return new int[] { 117, precision + 4 };
        default:
            return new int[] { 9, precision > 0 && precision < 65000 ? precision + 4 : -1 };
        }
    }
}
