/*
 * Exercises statement preparation against an in-process server reached through StandIn.connect.
 * Each test opens a connection, prepares through a statement's data engine, checks parameter
 * metadata, row descriptions or command tags, and closes the connection. The cases are
 * column-derived parameter types and nullability, an INSERT the server rewrites to COPY, failures
 * that must leave the session usable, COPY LOCAL, direct-execute batches, and statement close
 * releasing the server-side name.
 */
package com.nortebex;

import static org.junit.jupiter.api.Assertions.*;

import com.nortebex.core.VConnection;
import com.nortebex.core.VStatement;
import com.nortebex.dataengine.VCopyStreamExecutionContexts;
import com.nortebex.dataengine.VDataEngine;
import com.nortebex.dataengine.VQueryExecutor;
import com.nortebex.dsi.core.utilities.Variant;
import com.nortebex.dsi.dataengine.utilities.Nullable;
import com.nortebex.dsi.dataengine.utilities.ParameterMetadata;
import com.nortebex.dsi.exceptions.ParsingException;
import com.nortebex.io.DescribeRequestMessage;
import com.nortebex.io.MessageType;
import com.nortebex.io.RequestMessage;
import com.nortebex.io.RowDescriptionResponseMessage.Column;
import com.nortebex.support.exceptions.ErrorException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.List;

import org.junit.jupiter.api.Test;

class PrepareTest
{
    private static VQueryExecutor prepare(VConnection connection, String sql) throws Exception
    {
        return connection.createStatement().createDataEngine().prepare(sql);
    }

    @Test
    void prepareDescribesParametersAndColumns() throws Exception
    {
        VConnection connection = StandIn.connect();
        List<ParameterMetadata> parameters =
            prepare(connection, "INSERT INTO customers (id, name, balance) VALUES (?, ?, ?)")
                .getParameterMetadata();
        // The SQL carries only placeholders, so the expected types, lengths and scale must come
        // from the customers table as the server's schema defines it.
        assertEquals(3, parameters.size());
        assertEquals(Types.BIGINT, parameters.get(0).getTypeMetadata().getSqlType());
        assertEquals("Varchar", parameters.get(1).getTypeName());
        assertEquals(40, parameters.get(1).getColumnLength());
        assertEquals(10, parameters.get(2).getColumnLength());
        assertEquals(2, parameters.get(2).getTypeMetadata().getScale());
        // The third parameter is nullable and the first two are not, so nullability follows the
        // target columns. The server marks a parameter NO_NULLS when the column it fills is
        // declared NOT NULL.
        assertEquals(List.of(Nullable.NO_NULLS, Nullable.NO_NULLS, Nullable.NULLABLE),
            parameters.stream().map(ParameterMetadata::getNullable).toList());

        VQueryExecutor select = prepare(connection, "SELECT id, name FROM customers WHERE id = ?");
        assertEquals(List.of("id", "name"),
            select.getRowDescription().stream().map(c -> ((Column) c).m_name).toList());
        assertEquals(List.of("SELECT"), select.getCommandTags());
        // Even a statement with no result set yields a row description of size 1 here.
        assertEquals(1, prepare(connection, "UPDATE customers SET name = 'x'")
            .getRowDescription().size());
        connection.close();
    }

    @Test
    void parameterisedInsertRunsAsTheServersCopyRewrite() throws Exception
    {
        VConnection connection = StandIn.connect();
        VQueryExecutor insert = prepare(connection, "INSERT INTO customers VALUES (?, ?, ?)");
        VCopyStreamExecutionContexts contexts = new VCopyStreamExecutionContexts();
        // The stream holds one row in '|'-separated text, and getCopyRowCount then reports how
        // many rows the server loaded from it.
        contexts.addContext(new ByteArrayInputStream("300|Hal|1\n".getBytes(StandardCharsets.UTF_8)));
        insert.execute(contexts, connection.getWarningListener());
        assertEquals(1, insert.getCopyRowCount());
        connection.close();
    }

    @Test
    void emptyAndFailingStatementsLeaveTheConnectionUsable() throws Exception
    {
        VConnection connection = StandIn.connect();
        // A blank string gives ParsingException. A failure reported by the server gives
        // ErrorException, whose message starts with the severity prefix and names the missing
        // table.
        ParsingException empty = assertThrows(ParsingException.class, () -> prepare(connection, " "));
        assertEquals("Empty query strings are not supported.", empty.getMessage());
        ErrorException named = assertThrows(ErrorException.class,
            () -> prepare(connection, "SELECT * FROM no_such_table"));
        assertTrue(named.getMessage().startsWith("ERROR: "), named.getMessage());
        assertTrue(named.getMessage().contains("no_such_table"));
        VDataEngine direct = connection.createStatement().createDataEngine();
        direct.setDirectExecute();
        // With direct execute set, a syntax error must still carry an SQL state. The SELECT 1 that
        // follows shows the connection still works after all three failures.
        assertNotNull(assertThrows(ErrorException.class, () -> direct.prepare("SELEC 1")).getSqlState());
        assertEquals(List.of("SELECT"), prepare(connection, "SELECT 1").getCommandTags());
        connection.close();
    }

    @Test
    void localCopyFallsBackToTheUnnamedStatement() throws Exception
    {
        VConnection connection = StandIn.connect();
        VQueryExecutor copy = prepare(connection, "COPY customers FROM LOCAL STDIN");
        // COPY FROM LOCAL STDIN is tagged COPY_LOCAL and has no result columns to describe.
        assertEquals(List.of("COPY_LOCAL"), copy.getCommandTags());
        assertTrue(copy.getRowDescription().isEmpty());
        connection.close();
    }

    @Test
    void directBatchGivesATagPerStatement() throws Exception
    {
        VConnection connection = StandIn.connect();
        VDataEngine engine = connection.createStatement().createDataEngine();
        engine.setDirectExecute();
        // The expected list holds one tag per statement, in the order the statements were given.
        assertEquals(List.of("SELECT", "DELETE"), engine.prepareBatch(
            List.of("SELECT 1", "DELETE FROM orders WHERE id = 0")).getCommandTags());
        connection.close();
    }

    /** Whether the server describes the named statement without an error. */
    private static boolean serverHolds(VConnection connection, String name) throws Exception
    {
        connection.getProtocolStream().sendMessage(new DescribeRequestMessage(false, name));
        // A Sync after the Describe makes the server end its answer with ReadyForQuery, even after
        // an error, and that ends the loop below.
        connection.getProtocolStream().sendMessage(new RequestMessage('S'));
        boolean held = true;
        // The first pass sees null and changes nothing. Later passes check each message read until
        // ReadyForQuery, and a single Error message makes the result false.
        for (MessageType type = null; MessageType.ReadyForQuery != type;
            type = connection.getProtocolStream().readMessage().getType())
        {
            held &= MessageType.Error != type;
        }
        return held;
    }

    @Test
    void closeReleasesTheStatementAndMaxRowsIsKept() throws Exception
    {
        VConnection connection = StandIn.connect();
        VStatement statement = connection.createStatement();
        statement.createDataEngine().prepare("SELECT 1");
        // The name is rebuilt from makeStatementName by taking the number after its first
        // character minus one: a result of S5 gives S4, which is expected to be the name SELECT 1
        // was prepared under.
        String next = connection.makeStatementName();
        String name = "S" + (Integer.parseInt(next.substring(1)) - 1);
        assertTrue(serverHolds(connection, name));
        statement.close();
        // After the close, describing that name fails, so closing the statement released it on the
        // server.
        assertFalse(serverHolds(connection, name));

        // Property 2, set through a Variant of kind 3 holding 7, must read back as 7 from
        // getMaxRows even after the statement was closed.
        statement.setProperty(2, new Variant(3, 7L));
        assertEquals(7, statement.getMaxRows());
        connection.close();
    }
}
