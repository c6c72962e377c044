/*
 * Holds one session with the server over a ProtocolStream. connect merges the caller's settings
 * and opens the socket. It then sends the startup message, answers GSS authentication requests and
 * records ParameterStatus pairs until ReadyForQuery, and only then marks the connection alive.
 * Before sending a catalog query or a COPY, the shown callers hold the connection's lock and call
 * ensureNotInLRS, endCurrentCopy and executeLRSWorkQueue, in that order, to clear pending state.
 * After an error, handleError sends Sync and reads to ReadyForQuery, closing the stream if even
 * that fails. Settings stay strings and are parsed with their defaults on each getter call.
 */
package com.nortebex.core;

import com.nortebex.dsi.core.impl.DSILogger;
import com.nortebex.dsi.core.impl.DSIMessageSource;
import com.nortebex.dsi.dataengine.impl.DSIMetadataResult;
import com.nortebex.dsi.dataengine.interfaces.IMetadataSource;
import com.nortebex.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.nortebex.dsi.dataengine.utilities.MetadataSourceID;
import com.nortebex.dsi.security.ISecurityContext;
import com.nortebex.io.ErrorResponseMessage;
import com.nortebex.io.MessageType;
import com.nortebex.io.ProtocolStream;
import com.nortebex.io.RequestMessage;
import com.nortebex.io.ResponseMessage;
import com.nortebex.io.RowDescriptionResponseMessage;
import com.nortebex.localization.VMessageKey;
import com.nortebex.security.LocalIntegratedSecurityManager;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.LogLevel;
import com.nortebex.support.LogUtilities;
import com.nortebex.support.exceptions.DiagState;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.util.LRSWork;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.ietf.jgss.GSSException;

/**
 * A connection to the server: the session's settings, the server's parameters, and the protocol
 * stream that its statements share (they synchronize on the connection). Settings: Host
 * (localhost), Port (5433), Database, User, ResultBufferSize (8192), DirectBatchInsert (false),
 * UseStringBatchInserts (false), AutoCommit (true), UseStrictCatalogFiltering (false),
 * KerberosServiceName (vertica), KerberosHostName (the Host), LogLevel (OFF).
 */
public class VConnection implements IWarningListener
{
    /**
     * 3 << 16 is 196608: major version 3 in the high 16 bits and minor version 0 in the low 16
     * bits of the startup version field.
     */
    private static final int PROTOCOL_VERSION = 3 << 16;
    /**
     * Codes read from the first Int32 of an Authentication message; connect fails on any code it
     * does not handle.
     */
    private static final int AUTH_OK = 0;
    private static final int AUTH_GSS = 7;
    private static final int AUTH_GSS_CONTINUE = 8;

    private final DSILogger m_log = new DSILogger("Vertica_connection.log");
    private final Properties m_settings = new Properties();
    private final Map<String, String> m_serverParameters = new LinkedHashMap<>();
    /**
     * Filled by enqueueLRSWork and drained oldest first by executeLRSWorkQueue before the next
     * catalog query or COPY is sent.
     */
    private final LinkedList<LRSWork> m_lrsWorkQueue = new LinkedList<>();
    /**
     * Null until connect opens the socket; every send and read in this class goes through it.
     */
    private ProtocolStream m_protocolStream;
    /**
     * Set only when connect reaches ReadyForQuery; cleared by close or by a failed resync in
     * handleError.
     */
    private boolean m_isAlive;
    private boolean m_inLRS;
    /**
     * True while COPY data is being streamed; endCurrentCopy uses it to decide whether a CopyFail
     * must go out first.
     */
    private boolean m_inCopy;
    /**
     * Counter behind makeStatementName, incremented under the connection's lock.
     */
    private int m_statementCount;

    /**
     * Opens the socket, sends the startup message, answers a Kerberos request and reads the
     * server's parameters until the server is ready for queries.
     */
    public void connect(Properties settings) throws ErrorException
    {
        // Settings accumulate, so keys from an earlier connect call stay unless the new Properties
        // replaces them.
        m_settings.putAll(settings);
        // The level is set before the entrance is logged, so this call is already logged at the
        // requested level.
        m_log.setLevel(LogLevel.valueOf(getSetting("LogLevel", "OFF")));
        LogUtilities.logFunctionEntrance(m_log, settings);
        String host = getSetting("Host", "localhost");
        try
        {
            // An unknown host and a refused connection both surface as IOException and are
            // reported as a communication link failure carrying the exception text.
            m_protocolStream = new ProtocolStream(
                new Socket(host, Integer.parseInt(getSetting("Port", "5433"))), this);
        }
        catch (IOException e)
        {
            throw new ErrorException(DiagState.DIAG_COMM_LINK_FAILURE, VDriver.V_COMPONENT_ID,
                VMessageKey.ERROR_COMMUNICATION.toString(), new String[] { e.toString() });
        }
        // Startup message: the protocol version, then name and value pairs for user and database,
        // ended by a zero byte; the user defaults to the JVM's user.name and the database to
        // empty.
        m_protocolStream.sendMessage(new RequestMessage((char) 0).addInt32(PROTOCOL_VERSION)
            .addString("user").addString(getSetting("User", System.getProperty("user.name")))
            .addString("database").addString(getSetting("Database", "")).addByte(0));
        // Created on the first GSS request and kept, so later continue requests can feed the
        // server's tokens back into the same context.
        ISecurityContext context = null;
        try
        {
            while (true)
            {
                // Only these four types are accepted during startup; BackendKeyData passes every
                // check below without being read.
                ResponseMessage m = m_protocolStream.readExpectedMessage(MessageType.Authentication,
                    MessageType.ParameterStatus, MessageType.BackendKeyData,
                    MessageType.ReadyForQuery);
                if (MessageType.ReadyForQuery == m.getType())
                {
                    break;
                }
                if (MessageType.ParameterStatus == m.getType())
                {
                    // Each ParameterStatus carries a name, then a value; a repeated name
                    // overwrites the value but keeps its first position in the LinkedHashMap.
                    m_serverParameters.put(m.readString(), m.readString());
                    continue;
                }
                if (MessageType.Authentication != m.getType())
                {
                    continue;
                }
                int request = m.readInt32();
                if (AUTH_GSS == request)
                {
                    // The service principal is service/host, e.g. vertica/localhost with the
                    // defaults, or vertica/db1 when only Host=db1 is set.
                    context = new LocalIntegratedSecurityManager(m_log).getNewSecurityContext(
                        getSetting("KerberosServiceName", "vertica") + "/"
                        + getSetting("KerberosHostName", host));
                    sendToken(context.getToken());
                }
                else if (AUTH_GSS_CONTINUE == request && null != context)
                {
                    // A continue request that arrives with no context falls through to the check
                    // below and fails, because 8 is not AUTH_OK.
                    sendToken(context.updateToken(m.readRemainingBytes()));
                }
                else if (AUTH_OK != request)
                {
                    // Reached for any code other than 0, 7, or 8 with a context; AUTH_OK instead
                    // just loops on to read the parameters that follow.
                    throw new ErrorException(DiagState.DIAG_INVALID_AUTH_SPEC,
                        VDriver.V_COMPONENT_ID, VMessageKey.ERROR_PROTOCOL.toString(),
                        new String[] { "authentication request " + request });
                }
            }
        }
        catch (GSSException e)
        {
            // The stream is closed before rethrowing, so a failed handshake leaves no socket open,
            // and m_isAlive stays false.
            m_protocolStream.close();
            throw new ErrorException(DiagState.DIAG_INVALID_AUTH_SPEC, VDriver.V_COMPONENT_ID,
                VMessageKey.ERROR_GSS.toString(), new String[] { e.getMessage() });
        }
        catch (ErrorException e)
        {
            m_protocolStream.close();
            throw e;
        }
        m_isAlive = true;
    }

    private void sendToken(byte[] token) throws ErrorException
    {
        // A null token means there is nothing to send, so no message goes out.
        if (null != token)
        {
            m_protocolStream.sendMessage(new RequestMessage('p').addBytes(token, token.length));
        }
    }

    private String getSetting(String name, String defaultValue)
    {
        return m_settings.getProperty(name, defaultValue);
    }

    /**
     * Ends the session and closes the socket.
     */
    public void close()
    {
        // The guard makes a second close, or a close after a failed connect, send nothing.
        if (m_isAlive)
        {
            m_isAlive = false;
            try
            {
                // A failure to send the terminate message is only logged; the stream is closed
                // either way.
                m_protocolStream.sendMessage(new RequestMessage('X'));
            }
            catch (ErrorException e)
            {
                LogUtilities.logError(e, m_log);
            }
            m_protocolStream.close();
        }
    }

    public VStatement createStatement() throws ErrorException
    {
        return new VStatement(this);
    }

    public ProtocolStream getProtocolStream()
    {
        return m_protocolStream;
    }

    public DSILogger getConnectionLog()
    {
        return m_log;
    }

    public DSIMessageSource getMessageSource()
    {
        return VDriver.s_msgSrc;
    }

    public Locale getLocale()
    {
        return Locale.getDefault();
    }

    public IWarningListener getWarningListener()
    {
        return this;
    }

    /**
     * Writes a warning the server sent to the connection log.
     */
    @Override
    public void postWarning(String warning)
    {
        LogUtilities.logWarning(warning, m_log);
    }

    /**
     * The parameters the server reported at startup, by name.
     */
    public Map<String, String> getServerParameters()
    {
        return Collections.unmodifiableMap(m_serverParameters);
    }

    public boolean useStandardConformingStrings()
    {
        // Compared without regard to case, so On counts too; if the server never reported the
        // parameter, the result is false.
        return "on".equalsIgnoreCase(m_serverParameters.get("standard_conforming_strings"));
    }

    public long getResultBufferSize()
    {
        // Parsed on each call; a non-numeric value throws NumberFormatException.
        return Long.parseLong(getSetting("ResultBufferSize", "8192"));
    }

    public boolean getDirectBatchInsert()
    {
        // Boolean.parseBoolean reads only true, in any case, as true; any other text, such as yes
        // or 1, reads as false, here and in the getters below.
        return Boolean.parseBoolean(getSetting("DirectBatchInsert", "false"));
    }

    public boolean useStringBatchInserts()
    {
        return Boolean.parseBoolean(getSetting("UseStringBatchInserts", "false"));
    }

    public boolean isAutoCommitEnabled()
    {
        // With the default of true, an unset AutoCommit leaves auto-commit on, and any value other
        // than true turns it off.
        return Boolean.parseBoolean(getSetting("AutoCommit", "true"));
    }

    public boolean getUseStrictCatalogFiltering()
    {
        return Boolean.parseBoolean(getSetting("UseStrictCatalogFiltering", "false"));
    }

    public boolean isAlive()
    {
        return m_isAlive;
    }

    /**
     * A new name for a server-side prepared statement.
     */
    public synchronized String makeStatementName()
    {
        // Names run S1, S2 and so on per connection; synchronized so two statements never get the
        // same name.
        return "S" + (++m_statementCount);
    }

    public boolean inLRS()
    {
        return m_inLRS;
    }

    public void enqueueLRSWork(LRSWork work)
    {
        m_lrsWorkQueue.add(work);
    }

    public void executeLRSWorkQueue() throws ErrorException
    {
        while (!m_lrsWorkQueue.isEmpty())
        {
            // Each item is removed before it runs, so an item that throws is not run again, and
            // the items behind it wait for the next call.
            m_lrsWorkQueue.removeFirst().execute();
        }
    }

    /**
     * Leaves the large result set being read, if any, before the statement runs; no code reads
     * results in pieces, so there is nothing left to read.
     */
    public void ensureNotInLRS(String statement, long resultBufferSize)
    {
        LogUtilities.logFunctionEntrance(m_log, statement, resultBufferSize);
        // Only the flag changes; the statement and buffer size are just logged.
        m_inLRS = false;
    }

    public void setInCopy(boolean inCopy)
    {
        m_inCopy = inCopy;
    }

    /**
     * Ends a COPY left open: CopyFail, then Sync and read to ReadyForQuery. Without one it does
     * nothing.
     */
    public void endCurrentCopy() throws ErrorException
    {
        if (m_inCopy)
        {
            // Cleared before sending, so if the CopyFail or the sync fails, the next call does not
            // try again.
            m_inCopy = false;
            m_protocolStream.sendMessage(new RequestMessage('f').addString("COPY abandoned"));
            sync();
        }
    }

    /**
     * Brings the connection back in step after an error: with sync, sends Sync and reads to
     * ReadyForQuery. A connection that cannot be brought back is closed.
     */
    public void handleError(boolean sync, ErrorException e)
    {
        // Always logged; nothing is sent when sync is false or the connection is no longer alive.
        LogUtilities.logError(e, m_log);
        if (sync && m_isAlive)
        {
            try
            {
                sync();
            }
            catch (ErrorException ex)
            {
                LogUtilities.logError(ex, m_log);
                // Marking the connection dead before closing makes close and later handleError
                // calls leave the stream alone.
                m_isAlive = false;
                m_protocolStream.close();
            }
        }
    }

    private void sync() throws ErrorException
    {
        m_protocolStream.sendMessage(new RequestMessage('S'));
        // Discards every message up to ReadyForQuery, including errors and rows left from the
        // failed command.
        while (MessageType.ReadyForQuery != m_protocolStream.readMessage().getType())
        {
        }
    }

    /**
     * The rows of the server catalog's answer for the id, under the JDBC metadata columns; with
     * tagsOnly, the columns alone.
     */
    public synchronized IMetadataSource getMetadataSource(MetadataSourceID id,
        Map<MetadataSourceColumnTag, String> columnTags, String tableNameColTag,
        String tableSchemaTag, boolean tagsOnly) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log, id, columnTags, tagsOnly);
        // An open large result, an open COPY and queued work are cleared first, so the catalog
        // query starts on an idle stream.
        ensureNotInLRS(CatalogQueries.get(id), getResultBufferSize());
        endCurrentCopy();
        executeLRSWorkQueue();
        m_protocolStream.sendMessage(new RequestMessage('Q').addString(CatalogQueries.get(id)));
        List<String> columnNames = new ArrayList<>();
        List<RowDescriptionResponseMessage.Column> columns = new ArrayList<>();
        List<Object[]> rows = new ArrayList<>();
        // The error is held, not thrown, so the loop still reads to ReadyForQuery and the stream
        // stays in step for the next command.
        ErrorException error = null;
        for (ResponseMessage m = m_protocolStream.readMessage();
            MessageType.ReadyForQuery != m.getType(); m = m_protocolStream.readMessage())
        {
            if (MessageType.Error == m.getType())
            {
                error = ((ErrorResponseMessage) m).getErrorData().buildException();
            }
            else if (MessageType.RowDescription == m.getType())
            {
                // Kept so each value's type oid can be looked up by its column position.
                columns = ((RowDescriptionResponseMessage) m).getRowDescription();
                // The server folds the queries' unquoted aliases to lower case.
                columns.forEach(column -> columnNames.add(column.m_name.toUpperCase(Locale.ROOT)));
            }
            else if (MessageType.DataRow == m.getType() && !tagsOnly)
            {
                // A DataRow starts with its column count, then for each column a length and that
                // many bytes.
                Object[] row = new Object[m.readInt16()];
                for (int i = 0; i < row.length; i++)
                {
                    byte[] value = m.readBytes(m.readInt32());
                    row[i] = (null == value) ? null : new String(value, StandardCharsets.UTF_8);
                    // Values arrive as UTF-8 text; a non-null value in a column with type oid 6
                    // becomes a Long, e.g. "12" becomes 12L, and the rest stay String.
                    if (null != row[i] && 6 == columns.get(i).m_typeOid)
                    {
                        row[i] = Long.valueOf((String) row[i]);
                    }
                }
                rows.add(row);
            }
        }
        if (null != error)
        {
            throw error;
        }
        // With tagsOnly the result has the column names but no rows.
        return new DSIMetadataResult(columnNames, rows);
    }
}
