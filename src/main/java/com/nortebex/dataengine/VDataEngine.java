/*
 * Turns SQL text into a VQueryExecutor for its parent VStatement and supplies metadata sources and
 * results for catalog requests. Text is parsed locally first. The prepared path sends Parse,
 * Describe and Flush under a generated statement name, then builds parameter metadata from the
 * server's replies. The direct path sends only an unnamed Parse and collects command tags. All
 * protocol traffic runs while holding the connection's lock, after pending large-result-set work
 * and any active copy are dealt with. Any ErrorException from that block is passed to the
 * connection's error handler before being rethrown.
 */
package com.nortebex.dataengine;

import com.nortebex.core.VConnection;
import com.nortebex.core.VDriver;
import com.nortebex.core.VStatement;
import com.nortebex.dsi.core.impl.DSILogger;
import com.nortebex.dsi.dataengine.impl.DSIDataEngine;
import com.nortebex.dsi.dataengine.impl.DSIEmptyMetadataSource;
import com.nortebex.dsi.dataengine.interfaces.IMetadataSource;
import com.nortebex.dsi.dataengine.interfaces.IResultSet;
import com.nortebex.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.nortebex.dsi.dataengine.utilities.MetadataSourceID;
import com.nortebex.dsi.dataengine.utilities.Nullable;
import com.nortebex.dsi.dataengine.utilities.ParameterMetadata;
import com.nortebex.dsi.dataengine.utilities.ParameterType;
import com.nortebex.dsi.exceptions.ParsingErrorID;
import com.nortebex.dsi.exceptions.ParsingException;
import com.nortebex.io.CommandDescriptionResponseMessage;
import com.nortebex.io.DescribeRequestMessage;
import com.nortebex.io.ErrorResponseMessage;
import com.nortebex.io.FlushRequestMessage;
import com.nortebex.io.MessageType;
import com.nortebex.io.ParameterDescriptionResponseMessage;
import com.nortebex.io.ParseRequestMessage;
import com.nortebex.io.ProtocolStream;
import com.nortebex.io.ResponseMessage;
import com.nortebex.io.RowDescriptionResponseMessage;
import com.nortebex.localization.VMessageKey;
import com.nortebex.parser.ParsedQuery;
import com.nortebex.support.LogUtilities;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.util.TypeUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Data engine that prepares queries and provides metadata sources for a
 * Vertica statement.
 *
 */
public class VDataEngine extends DSIDataEngine
{
    /**
     * Parent statement; it supplies the result buffer size and generated statement names, and is
     * reset by the COPY_LOCAL fallback.
     */
    private VStatement m_statement;
    private DSILogger  m_log;
    private ProtocolStream m_protocolStream;
    private VConnection m_connection;
    /**
     * Starts true; setDirectExecute or the COPY_LOCAL fallback clears it, and nothing in this
     * class sets it back, so later prepares on this engine also take the unnamed path.
     */
    private boolean m_isPrepared; // false when the statement is executed directly
    private boolean m_needsResultBeforeExecute;

    /**
     * Default Constructor.
     * @param parent The parent statement. 
     * @param directExecute Whether the query is executed directly.
     */
    public VDataEngine(VStatement parent, boolean directExecute)
    {
        super(parent);
        m_statement = parent;
        m_connection = m_statement.getConnection();
        m_protocolStream = m_connection.getProtocolStream();
        m_needsResultBeforeExecute = !directExecute;
        // Set to true whatever directExecute is; only setDirectExecute or the COPY_LOCAL fallback
        // selects the unnamed path.
        m_isPrepared = true;
        // logger methods
        m_log = m_connection.getConnectionLog();
        LogUtilities.logFunctionEntrance(m_log, parent, directExecute);

    }

    /**
     * Closes the VDataEngine.
     */
    @Override
    public void close()
    {
        // Only logs the call; no message is sent to the server here.
        LogUtilities.logFunctionEntrance(m_log);
    }

    @Override
    public void setDirectExecute()
    {
        // Affects only later prepareImpl calls, which will then send an unnamed Parse without
        // Describe.
        m_isPrepared = false;
    }

    private VQueryExecutor prepareImpl(String statement, 
                                            boolean isBatch) 
                                                throws ErrorException    
    {
        LogUtilities.logFunctionEntrance(m_log, statement, isBatch);
        // The connection's standard-conforming-strings setting is passed in, and toString() of the
        // parsed query is the text actually sent to the server.
        ParsedQuery parsedStatement = new ParsedQuery(statement, 
                                            m_connection
                                            .useStandardConformingStrings());
        parsedStatement.parse();
        String parsedStatementString = parsedStatement.toString();
        String statementName;
                
        // Prepared queries add exactly one tag; direct queries add one tag per CommandDescription
        // message the server returns.
        LinkedList<String> commandTags = new LinkedList<String>();
        
        try
        {
            // Holding the connection lock keeps this request and reply sequence from interleaving
            // with other statements on the same protocol stream; VStatement.close locks the same
            // object.
            synchronized(m_connection)
            {
                // Ensure we've processed any Large Result Sets 
                m_connection.ensureNotInLRS(
                                parsedStatementString, 
                                m_statement.getResultBufferSize());
                
                // If we're currently in a copy then terminate it
                m_connection.endCurrentCopy();
                    
                // Run any queued LRS work
                m_connection.executeLRSWorkQueue();

                // Prepared queries use a named statement
                if (m_isPrepared)
                {
                    // The name is also stored in the statement, so VStatement.close can later
                    // close it on the server.
                    statementName = m_statement.makeStatementName();
                    // An empty type array is sent, so no parameter types are fixed on the client
                    // side.
                    int[] parameterTypes = new int[0]; // no preallocated types

                    m_protocolStream.sendMessage(
                                    new ParseRequestMessage(
                                    statementName, 
                                    parsedStatementString, 
                                    parameterTypes));
                    m_protocolStream.sendMessage(
                                    new DescribeRequestMessage(
                                    false, statementName));
                    // The flush asks the server to send the replies now, so the reads below do not
                    // wait on buffered requests.
                    m_protocolStream.sendMessage(
                                    new FlushRequestMessage());

                    // Expect the parse response, then a ParameterDescription message.
                    m_protocolStream.readExpectedMessage(
                                    ParseRequestMessage.LEGAL_RESPONSE);

                    // The cast relies on readExpectedMessage accepting only the step-one describe
                    // response.
                    ParameterDescriptionResponseMessage pdm = 
                    (ParameterDescriptionResponseMessage)
                    m_protocolStream.readExpectedMessage(
                                    DescribeRequestMessage.LEGAL_RESPONSE_STEP1);

                    int[] parameterTypeOids = pdm.getParameterTypes();
                    int[] parameterTypmods = pdm.getParameterTypmods();
                    boolean[] parameterNotNulls = pdm.getParameterNotNulls();
                    
                    // The three arrays are parallel, indexed by parameter position, and the loop
                    // below reads all three with the same index.
                    assert(parameterTypeOids.length == parameterTypmods.length); 
                    assert(parameterTypeOids.length == parameterNotNulls.length);


                    // Possible message: RowDescription or NoData
                    RowDescriptionResponseMessage rdm = null;
                    ArrayList rowDescriptor;
                    ResponseMessage m = m_protocolStream.readExpectedMessage(
                                    DescribeRequestMessage.LEGAL_RESPONSES_STEP2);
                    // A statement without result columns answers NoData, so a pseudo row-count
                    // description is used instead of real column metadata.
                    if (m.getType().equals(MessageType.RowDescription))
                    {
                        rdm = (RowDescriptionResponseMessage)m;
                        rowDescriptor = rdm.getRowDescription();
                    }
                    else 
                    {
                        rowDescriptor = 
                            VResultSet.PSEUDO_ROWCOUNT_DESCRIPTION;
                    }

                    // The cast relies on readExpectedMessage having checked for the
                    // CommandDescription type.
                    CommandDescriptionResponseMessage cdm = 
                    (CommandDescriptionResponseMessage)
                    m_protocolStream.readExpectedMessage(
                            MessageType.CommandDescription);
                    String commandTag = cdm.getTag();
                    commandTags.add(commandTag);

                    // An empty command tag means an empty query string was
                    // passed in, which is not supported.
                    if ("".equals(commandTag))
                    {
                        // The tag has already been appended to commandTags, but the exception
                        // means no executor is built.
                        throw new ParsingException(ParsingErrorID.SYNTAX_ERR_OR_ACCESS_VIOLATION,
                                                VDriver.V_COMPONENT_ID,
                                                VMessageKey.ERROR_EMPTY_QUERY_NOT_SUPPORTED.toString());
                    }
                    
                    // With no parameters, the named statement is closed and the name cleared, the
                    // engine is switched to unnamed mode, and the already parsed text is prepared
                    // again. Because m_isPrepared is now false, the recursive call takes the
                    // direct branch. With one or more parameters, an exception is thrown instead.
                    if ("COPY_LOCAL".equals(commandTag))
                    {
                        // Copy from local does not support named statements,
                        // so without parameters fall back to unnamed
                        if (parameterTypeOids.length == 0)
                        {
                            m_statement.fallbackToUnnamed();
                            m_isPrepared = false;
                            return prepareImpl(parsedStatementString, isBatch);
                        }

                        throw VDriver.s_vExceptionBuilder.createGeneralException(
                                        VMessageKey.ERROR_PREPARED_COPY_NOT_SUPPORTED.toString());
                    }

                    // A rewrite is used only when the server supplies one and the statement has at
                    // least one parameter; with zero parameters the original text is kept.
                    boolean copyRewrite = cdm.hasCopyRewrite() && parameterTypeOids.length > 0;

                    // Never changed below, so every parameter is marked as having a known type.
                    boolean typesAreKnown = true;
                    // Build the parameter metadata.
                    ArrayList<ParameterMetadata> parameterMetadata = 
                                                new ArrayList<ParameterMetadata>();
                    
                    boolean stringBatchInserts = m_connection.useStringBatchInserts();
                    // Parameters are numbered from 1, so index 0 becomes parameter 1; type, size
                    // and name are all derived from the same oid and typmod pair.
                    for (int i = 0; i < parameterTypeOids.length; i++)
                    {
                        ParameterMetadata paramMeta = 
                            new VParameterMetadata(i + 1, ParameterType.INPUT, 
                                  TypeUtils.createTypeMetadata(parameterTypeOids[i], parameterTypmods[i]), // <colType>
                                  TypeUtils.getColumnSize(parameterTypeOids[i], parameterTypmods[i]), // <colSz>
                                  TypeUtils.getTypeName(parameterTypeOids[i], parameterTypmods[i]), // <typeName>
                                  typesAreKnown, // <typesAreKnown>
                                  parameterNotNulls[i] ? Nullable.NO_NULLS : Nullable.NULLABLE, //<isNullable>
                                  parameterTypeOids[i]); // typeoid
                        
                        // Determine based on type and connection setting if we should use string format;
                        // the listed type oids are always sent in binary
                        paramMeta.setConvertInputToString(stringBatchInserts && 
                                                          parameterTypeOids[i] != 15 &&
                                                          parameterTypeOids[i] != 11 &&
                                                          parameterTypeOids[i] != 12 &&
                                                          parameterTypeOids[i] != 13 &&
                                                          parameterTypeOids[i] != 117 &&
                                                          parameterTypeOids[i] != 17);                        
                        
                        // List order matches parameter order, which is the same as the server's
                        // ParameterDescription order.
                        parameterMetadata.add(paramMeta);
                    }

                    // Use the server's COPY rewrite of the statement when
                    // it has parameters.
                    if (copyRewrite)
                    {
                        // The executor receives the server's rewritten text instead of the locally
                        // parsed text.
                        parsedStatementString = cdm.getCopyRewrite();
                    }

                    // The last argument is the inverse of copyRewrite. isBatch is not passed on
                    // this path.
                    return new VQueryExecutor(m_statement,											
                                                                    parsedStatementString,
                                                                    statementName, 
                                                                    parameterMetadata, 
                                                                    rowDescriptor, 
                                                                    commandTags, 
                                                                    false,
                                                                    !copyRewrite);
                }
                else
                {
                    // The empty name targets the server's unnamed statement, so no later close is
                    // needed for it.
                    statementName = "";
                    m_protocolStream.sendMessage(new ParseRequestMessage(
                            statementName, 
                            parsedStatementString, 
                            new int[0]));
                    m_protocolStream.sendMessage(new FlushRequestMessage());

                    // Direct execution uses the unnamed statement and sends
                    // no describe message.
                    ResponseMessage m = m_protocolStream.readMessage();

                    // Every leading CommandDescription reply adds its tag. For example, a batch
                    // "A;B;" that gets two such replies produces two tags, and the loop stops at
                    // the first reply of another type.
                    while (m.getType().equals(MessageType.CommandDescription))
                    {
                        commandTags.add(((CommandDescriptionResponseMessage)m).getTag());
                        m = m_protocolStream.readMessage();
                    }

                    // An Error reply is turned into an exception, which is then caught below and
                    // reported to the connection.
                    if (m.getType().equals(MessageType.Error))
                    {
                        ErrorResponseMessage erm = (ErrorResponseMessage)m;
                        throw erm.getErrorData().buildException();
                    }

                    // A final reply that is not an Error is not examined further; isBatch is
                    // passed on only here.
                    return new VQueryExecutor(m_statement, parsedStatementString, commandTags, isBatch);		
                }
            }
        }
        catch (ErrorException e)
        {
            // The connection's handler runs first, then the same exception goes on to the caller.
            m_connection.handleError(true, e);
            throw e;
        }
    }

    @Override
    public VQueryExecutor prepare(String statement) 
                                    throws ParsingException, ErrorException
    {
        // A single statement is prepared with isBatch false.
        return prepareImpl(statement, false);
    }

    @Override
    public VQueryExecutor prepareBatch(List<String> statementList) 
                                        throws ParsingException, ErrorException
    {
        // The 2048 figure is only the initial capacity; the builder grows as needed.
        StringBuilder batchStatementString = new StringBuilder(2048);
                
        for (String singleSql : statementList)
        {
            // Every statement, including the last, is followed by a semicolon, so ["A","B"]
            // becomes "A;B;". An empty list gives an empty string.
            batchStatementString.append(singleSql).append(";");
        }
            
        // Passing isBatch true matters only if the direct branch is taken.
        return prepareImpl(batchStatementString.toString(), true);
    }

    @Override
    protected IMetadataSource makeNewMetadataSource(MetadataSourceID id,
            Map<MetadataSourceColumnTag, String> columnTags,
            String tableNameColTag, String tableSchemaTag, boolean tagsOnly)
                                                throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log, id, columnTags);
            
        IMetadataSource returnSource;
        
        // Select the MetadataSource depending on the ID
        switch (id)
        {
        // These fourteen IDs are served by the connection's metadata source, with all tag
        // arguments passed through unchanged.
        case CATALOG_ONLY: 
        case CATALOG_SCHEMA_ONLY:
        case COLUMNS:
        case COLUMN_PRIVILEGES:
        case FOREIGN_KEYS:
        case PRIMARY_KEYS:
        case PROCEDURES:
        case PROCEDURE_COLUMNS:
        case SCHEMA_ONLY:
        case SPECIAL_COLUMNS:
        case TABLES:
        case TABLETYPE_ONLY:
        case TABLE_PRIVILEGES:
        case TYPE_INFO:
            
            returnSource = m_connection.getMetadataSource(id, columnTags, tableNameColTag,
                                                              tableSchemaTag, tagsOnly);
            break;
            
        // Any other ID gets an empty source with zero columns and zero rows.
        default:
            
            // Have an empty row result in the result.  
            // This will have zero columns, zero rows, 
            // and data should not be requested from it.
            returnSource = new DSIEmptyMetadataSource(m_log);
            break;
        }

        return returnSource;
    }


    // override from DSI call to prevent null/"" mismatch in filters
    @Override
    public IResultSet makeNewMetadataResult(MetadataSourceID id, 
                                                ArrayList<String> filterPattern, 
                                                    String currentCatalogName, 
                                                        String defaultTableSchema, 
                                                            boolean tagsOnly) 
                                                                throws ErrorException
    {
        // For GetColumns/GetTables an empty first filter value is treated
        // as null when strict catalog filtering is off.
        if (!m_connection.getUseStrictCatalogFiltering() &&
            filterPattern.size() > 0 &&
            "".equals(filterPattern.get(0)))
        {
            // Only the first filter entry is changed, and only for TABLES and COLUMNS; the
            // caller's list is modified in place, so the caller also sees the null.
            if (MetadataSourceID.TABLES.equals(id) ||
                MetadataSourceID.COLUMNS.equals(id))
            {
                filterPattern.set(0, null);
            }
        }
        
        // The adjusted filter list then goes through the inherited path, which uses
        // makeNewMetadataSource above.
        return super.makeNewMetadataResult(id, filterPattern, currentCatalogName,
                                                defaultTableSchema, tagsOnly);
    }

    
    
}
