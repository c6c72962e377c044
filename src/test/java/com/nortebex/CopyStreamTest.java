/*
 * Runs COPY FROM STDIN through VerticaCopyStream over a connection from StandIn.connect(). The
 * tests check the loaded rows by querying the in-memory H2 database, the reject list of each
 * batch, the refusal of calls made out of order, and that a failing input stream leaves no rows
 * behind.
 */
package com.nortebex;

import static org.junit.jupiter.api.Assertions.*;

import com.nortebex.core.VConnection;
import com.nortebex.jdbc.VerticaCopyStream;
import com.nortebex.jdbc.VerticaConnectionImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;

class CopyStreamTest
{
    /**
     * Supplies the text as UTF-8 bytes, written in the tests as id|name|balance lines.
     */
    private static InputStream rows(String text)
    {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The names in the stand-in's customers table with ids in [from, to). */
    private static String namesBetween(int from, int to) throws SQLException
    {
        try (Connection db = DriverManager.getConnection(
            "jdbc:h2:mem:vdb;DATABASE_TO_LOWER=TRUE;MODE=PostgreSQL");
            ResultSet names = db.createStatement().executeQuery("SELECT LISTAGG(name, ',') "
                + "WITHIN GROUP (ORDER BY id) FROM customers WHERE id >= " + from + " AND id < " + to))
        {
            // An aggregate without GROUP BY always yields one row, and LISTAGG over no rows is
            // NULL, so an empty id range returns null.
            names.next();
            return names.getString(1);
        }
    }

    @Test
    void streamsAreCopiedAndMalformedRowsRejected() throws Exception
    {
        VConnection connection = StandIn.connect();
        VerticaCopyStream copy = new VerticaCopyStream(new VerticaConnectionImpl(connection),
            "COPY customers FROM STDIN;", List.of(rows("100|Ada|1.5\n101|Bob|2\n"),
                rows("102|Cy|not a number\n103|Di|\n104|short\n")));
        copy.start();
        // Rejects are numbered from 1 across all streams of the batch: row 3 has a non-numeric
        // balance and row 5 has too few fields, while row 4, with an empty balance, loads.
        assertEquals(List.of(3L, 5L), copy.getRejects());
        copy.addStream(rows("105|Ed|3\n100|Ada again|1\n"));
        copy.execute();
        // Numbering restarts for each execute: row 2 of this batch repeats id 100 and is rejected.
        assertEquals(List.of(2L), copy.getRejects());
        // finish returns the total loaded over both batches: Ada, Bob, Di and Ed.
        assertEquals(4, copy.finish());
        assertEquals("Ada,Bob,Di,Ed", namesBetween(100, 200));
        connection.close();
    }

    @Test
    void misuseIsRefusedWithTheBundleTexts() throws Exception
    {
        VConnection connection = StandIn.connect();
        VerticaConnectionImpl wrapper = new VerticaConnectionImpl(connection);
        // The statement is checked in the constructor; the text comes from the bundle with the
        // statement as its parameter, and the SQLSTATE is 42000.
        SQLException invalid = assertThrows(SQLException.class,
            () -> new VerticaCopyStream(wrapper, "SELECT 1"));
        assertEquals("[Vertica][VJDBC] Not a valid COPY FROM STDIN statement: SELECT 1", invalid.getMessage());
        assertEquals("42000", invalid.getSQLState());

        VerticaCopyStream copy = new VerticaCopyStream(wrapper, "COPY customers FROM STDIN");
        assertEquals("[Vertica][VJDBC] The COPY has not been started.",
            assertThrows(SQLException.class, copy::finish).getMessage());
        copy.start();
        assertEquals("[Vertica][VJDBC] A COPY is already in progress on this stream.",
            assertThrows(SQLException.class, copy::start).getMessage());
        // A started copy with no streams loads nothing.
        assertEquals(0, copy.finish());
        connection.close();
    }

    @Test
    void failingStreamEndsTheCopy() throws Exception
    {
        VConnection connection = StandIn.connect();
        InputStream failing = new InputStream()
        {
            @Override
            public int read() throws IOException
            {
                throw new IOException("disk gone");
            }
        };
        VerticaCopyStream copy = new VerticaCopyStream(new VerticaConnectionImpl(connection),
            "COPY customers FROM STDIN", List.of(rows("200|Fay|1\n"), failing));
        assertTrue(assertThrows(SQLException.class, copy::start).getMessage()
            .contains("disk gone"));
        // After a stream fails, finish reports 0 and the row from the first stream is not kept,
        // yet the same connection can still run a new copy.
        assertEquals(0, copy.finish());
        assertNull(namesBetween(200, 300));
        VerticaCopyStream again = new VerticaCopyStream(new VerticaConnectionImpl(connection),
            "COPY customers FROM STDIN", rows("201|Gus|1\n"));
        again.start();
        assertEquals(1, again.finish());
        connection.close();
    }
}
