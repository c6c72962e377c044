/*
 * Wraps one statement text and what was learned when it was prepared, and runs it as a COPY fed
 * from client streams. With a prepared statement it binds the stored server-side name; otherwise
 * each run parses the text again as the unnamed statement. execute holds the connection's lock for
 * the whole exchange. Under it, execute clears pending connection state, sends Parse if needed,
 * then Bind, Execute and Flush, and waits for CopyInResponse. It then streams every input in 64
 * KiB chunks and ends with CopyDone and Sync. Last, it reads rejected row numbers and the loaded
 * count until ReadyForQuery.
 */
package com.nortebex.dataengine;

import com.nortebex.core.VConnection;
import com.nortebex.core.VDriver;
import com.nortebex.core.VStatement;
import com.nortebex.dsi.dataengine.interfaces.IQueryExecutor;
import com.nortebex.dsi.dataengine.utilities.ParameterMetadata;
import com.nortebex.io.ErrorResponseMessage;
import com.nortebex.io.FlushRequestMessage;
import com.nortebex.io.MessageType;
import com.nortebex.io.ParseRequestMessage;
import com.nortebex.io.ProtocolStream;
import com.nortebex.io.RequestMessage;
import com.nortebex.io.ResponseMessage;
import com.nortebex.localization.VMessageKey;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.LogUtilities;
import com.nortebex.support.exceptions.DiagState;
import com.nortebex.support.exceptions.ErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A prepared statement: its text, the server-side statement it runs as, its parameter and result
 * descriptions and command tags; it runs COPY batches.
 */
public class VQueryExecutor implements IQueryExecutor
{
    private final VStatement m_statement;
    private final VConnection m_connection;
    private final String m_statementText;
    private final String m_statementName;
    private final List<ParameterMetadata> m_parameterMetadata;
    /**
     * A wildcard list; Example casts its elements to RowDescriptionResponseMessage.Column.
     */
    private final List<?> m_rowDescription;
    private final List<String> m_commandTags;
    /** False when the text is parsed again as the unnamed statement for each run. */
    private final boolean m_usePreparedStatement;
    /**
     * Summed over every execute call on this executor, and never reset.
     */
    private long m_copyRowCount;

    public VQueryExecutor(VStatement statement, String statementText, String statementName,
        ArrayList<ParameterMetadata> parameterMetadata, ArrayList<?> rowDescription,
        LinkedList<String> commandTags, boolean isBatch, boolean usePreparedStatement)
    {
        m_statement = statement;
        m_connection = statement.getConnection();
        m_statementText = statementText;
        // When usePreparedStatement is false, the given name is dropped, so Bind always targets
        // the unnamed statement that execute parses.
        m_statementName = usePreparedStatement ? statementName : "";
        m_parameterMetadata = parameterMetadata;
        m_rowDescription = rowDescription;
        m_commandTags = commandTags;
        m_usePreparedStatement = usePreparedStatement;
        LogUtilities.logFunctionEntrance(m_connection.getConnectionLog(), statementText,
            statementName, commandTags, isBatch, usePreparedStatement);
    }

    /**
     * For a statement parsed as the unnamed statement, which has no description.
     */
    public VQueryExecutor(VStatement statement, String statementText,
        LinkedList<String> commandTags, boolean isBatch)
    {
        // Empty descriptions and no prepared name, so every execute parses the text first.
        this(statement, statementText, "", new ArrayList<ParameterMetadata>(),
            new ArrayList<Object>(), commandTags, isBatch, false);
    }

    public List<ParameterMetadata> getParameterMetadata()
    {
        return m_parameterMetadata;
    }

    public List<?> getRowDescription()
    {
        return m_rowDescription;
    }

    public List<String> getCommandTags()
    {
        return m_commandTags;
    }

    /**
     * The rows loaded by this executor's COPY batches.
     */
    public long getCopyRowCount()
    {
        return m_copyRowCount;
    }

    /**
     * Runs the COPY with the contexts' streams as its input and reads the rejected row numbers
     * into the contexts. A stream that fails while being read leaves the COPY open for
     * VConnection.endCurrentCopy.
     */
    public void execute(VCopyStreamExecutionContexts contexts, IWarningListener warningListener)
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_connection.getConnectionLog(), contexts);
        ProtocolStream stream = m_connection.getProtocolStream();
        synchronized (m_connection)
        {
            try
            {
                // Called in this order under the lock, so an earlier large result, a COPY left
                // open by a failed stream, and queued work are all dealt with before this command
                // goes out.
                m_connection.ensureNotInLRS(m_statementText, m_statement.getResultBufferSize());
                m_connection.endCurrentCopy();
                m_connection.executeLRSWorkQueue();
                if (!m_usePreparedStatement)
                {
                    stream.sendMessage(new ParseRequestMessage("", m_statementText, new int[0]));
                }
                // Binds the empty-named portal to the statement, with three zero counts: no
                // parameter format codes, no parameter values, no result format codes.
                stream.sendMessage(new RequestMessage('B').addString("").addString(m_statementName)
                    .addInt16(0).addInt16(0).addInt16(0));
                // Runs that portal with the statement's max-rows limit.
                stream.sendMessage(new RequestMessage('E').addString("")
                    .addInt32(m_statement.getMaxRows()));
                // Flush asks the server to send its replies now, without a Sync, so CopyInResponse
                // can be read before any data is sent.
                stream.sendMessage(new FlushRequestMessage());
                if (!m_usePreparedStatement)
                {
                    // CommandDescription replies that come before ParseComplete are skipped.
                    while (MessageType.ParseComplete != stream.readExpectedMessage(
                        MessageType.CommandDescription, MessageType.ParseComplete).getType())
                    {
                    }
                }
                stream.readExpectedMessage(MessageType.BindComplete);
                stream.readExpectedMessage(MessageType.CopyInResponse);
            }
            catch (ErrorException e)
            {
                // Resyncs the stream to ReadyForQuery, then rethrows; the COPY flag is not set yet
                // at this point.
                m_connection.handleError(true, e);
                throw e;
            }

            // Set before streaming, so if a read throws, the next command on the connection sends
            // CopyFail first.
            m_connection.setInCopy(true);
            byte[] buffer = new byte[65536];
            for (InputStream input : contexts.getStreams())
            {
                // The loop stops when read returns -1 at end of stream; each chunk becomes one
                // CopyData message, e.g. a 150000-byte stream read in full buffers goes as 65536,
                // 65536 and 18928 bytes.
                for (int n = read(input, buffer); n > 0; n = read(input, buffer))
                {
                    stream.sendMessage(new RequestMessage('d').addBytes(buffer, n));
                }
            }
            m_connection.setInCopy(false);
            // CopyDone, then Sync; the server answers with rejected rows, a completion tag and
            // ReadyForQuery.
            stream.sendMessage(new RequestMessage('c'));
            stream.sendMessage(new RequestMessage('S'));

            ErrorException error = null;
            for (ResponseMessage m = stream.readMessage(); MessageType.ReadyForQuery != m.getType();
                m = stream.readMessage())
            {
                if (MessageType.DataRow == m.getType())
                {
                    // Skips the column count; the first column's text is a rejected row number,
                    // e.g. "3" adds 3 to the contexts.
                    m.readInt16();
                    contexts.addReject(Long.parseLong(
                        new String(m.readBytes(m.readInt32()), StandardCharsets.UTF_8)));
                }
                else if (MessageType.CommandComplete == m.getType())
                {
                    String tag = m.readString();
                    // The count is the last word of the tag, e.g. COPY 2 adds 2.
                    m_copyRowCount += Long.parseLong(tag.substring(tag.lastIndexOf(' ') + 1));
                }
                else if (MessageType.Error == m.getType())
                {
                    // Held until ReadyForQuery, so every reply is read before the exception is
                    // thrown.
                    error = ((ErrorResponseMessage) m).getErrorData().buildException();
                }
            }
            if (null != error)
            {
                throw error;
            }
        }
    }

    private static int read(InputStream input, byte[] buffer) throws ErrorException
    {
        try
        {
            // Returns the number of bytes read, or -1 at end of stream; an IOException becomes an
            // ErrorException, which leaves the COPY open.
            return input.read(buffer);
        }
        catch (IOException e)
        {
            throw new ErrorException(DiagState.DIAG_GENERAL_ERROR, VDriver.V_COMPONENT_ID,
                VMessageKey.ERROR_COPY_STREAM.toString(), new String[] { e.toString() });
        }
    }
}
