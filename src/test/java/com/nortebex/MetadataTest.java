/*
 * Reads the driver's metadata results through a statement's data engine on connections from
 * StandIn.connect(), and compares chosen columns, row by row, with the expected catalog: database
 * vdb, schema public, the customers and orders tables, the big_customers view, one procedure, and
 * the privileges and keys among them.
 */
package com.nortebex;

import static org.junit.jupiter.api.Assertions.*;

import com.nortebex.core.VConnection;
import com.nortebex.dsi.dataengine.interfaces.IResultSet;
import com.nortebex.dsi.dataengine.utilities.MetadataSourceID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class MetadataTest
{
    /** The named columns of the rows of the id's result, one string a row. */
    private static List<String> rows(VConnection connection, MetadataSourceID id,
        List<String> columns, String... filters) throws Exception
    {
        // Filters are passed as a mutable list in the order the id expects, and null entries are
        // kept as they are.
        IResultSet result = connection.createStatement().createDataEngine().makeNewMetadataResult(
            id, new ArrayList<>(Arrays.asList(filters)), null, null, false);
        List<String> rows = new ArrayList<>();
        while (result.moveToNextRow())
        {
            List<Object> row = new ArrayList<>();
            for (String column : columns)
            {
                // Each named column is found by its index in getColumnNames, so the output follows
                // the requested order, not the result's.
                row.add(result.getData(result.getColumnNames().indexOf(column)));
            }
            // A row prints as its list, for example [customers].
            rows.add(row.toString());
        }
        return rows;
    }

    @Test
    void tablesAndColumnsByPattern() throws Exception
    {
        VConnection connection = StandIn.connect();
        List<String> name = List.of("TABLE_NAME");
        // In a table name pattern _ matches one character, so c_stomers finds customers.
        assertEquals(List.of("[customers]"), rows(connection, MetadataSourceID.TABLES, name,
            null, "public", "c_stomers", null));
        // The VIEW type filter keeps only big_customers among the names ending in customers.
        assertEquals(List.of("[big_customers]"), rows(connection, MetadataSourceID.TABLES, name,
            null, null, "%customers", "VIEW"));
        // Sizes follow TypeUtils: id, typed Integer (Types.BIGINT, -5), takes the default size 20,
        // while name and balance take 40 and 10 from their type modifiers, as Varchar(40) and
        // Numeric(10,2) would.
        assertEquals(List.of("[id, Integer, -5, 20, 1]", "[name, Varchar, 12, 40, 2]",
            "[balance, Numeric, 2, 10, 3]"), rows(connection, MetadataSourceID.COLUMNS,
                List.of("COLUMN_NAME", "TYPE_NAME", "DATA_TYPE", "COLUMN_SIZE", "ORDINAL_POSITION"),
                "vdb", "pub%", "customers", null));
        connection.close();
    }

    @Test
    void emptyCatalogFilterFollowsStrictCatalogFiltering() throws Exception
    {
        VConnection lenient = StandIn.connect();
        // By default an empty catalog filter is ignored, so all 3 tables and views in public
        // match; with UseStrictCatalogFiltering set, it matches nothing.
        assertEquals(3, rows(lenient, MetadataSourceID.TABLES, List.of(), "", "public", "%", null)
            .size());
        // Primary keys asked for with an empty catalog give no rows, even without strict
        // filtering.
        assertEquals(0, rows(lenient, MetadataSourceID.PRIMARY_KEYS, List.of(), "", "public",
            "orders").size());
        VConnection strict = StandIn.connect("UseStrictCatalogFiltering", "true");
        assertEquals(0, rows(strict, MetadataSourceID.TABLES, List.of(), "", "public", "%", null)
            .size());
        lenient.close();
        strict.close();
    }

    @Test
    void otherIdsReadTheCatalog() throws Exception
    {
        VConnection c = StandIn.connect();
        assertEquals(List.of("[vdb]"), rows(c, MetadataSourceID.CATALOG_ONLY, List.of("TABLE_CAT")));
        assertEquals(List.of("[public, vdb]"), rows(c, MetadataSourceID.SCHEMA_ONLY,
            List.of("TABLE_SCHEM", "TABLE_CATALOG")));
        assertEquals(List.of("[public]"), rows(c, MetadataSourceID.CATALOG_SCHEMA_ONLY,
            List.of("TABLE_SCHEM"), "vdb", "p%"));
        assertEquals(List.of("[TABLE]", "[VIEW]"), rows(c, MetadataSourceID.TABLETYPE_ONLY,
            List.of("TABLE_TYPE")));
        // Column privileges come back sorted by column name.
        assertEquals(List.of("[balance, reader, SELECT]", "[id, reader, SELECT]",
            "[name, reader, SELECT]"), rows(c, MetadataSourceID.COLUMN_PRIVILEGES,
                List.of("COLUMN_NAME", "GRANTEE", "PRIVILEGE"), null, "public", "customers", "%"));
        assertEquals(List.of("[customers, reader]"), rows(c, MetadataSourceID.TABLE_PRIVILEGES,
            List.of("TABLE_NAME", "GRANTEE"), null, "public", "cust%"));
        assertEquals(List.of("[id, 1]"), rows(c, MetadataSourceID.PRIMARY_KEYS,
            List.of("COLUMN_NAME", "KEY_SEQ"), null, "public", "orders"));
        // The six filters are the primary key's catalog, schema and table, then the foreign key's;
        // only the referenced table, customers, is set.
        assertEquals(List.of("[customers, id, orders, customer_id]"), rows(c,
            MetadataSourceID.FOREIGN_KEYS, List.of("PKTABLE_NAME", "PKCOLUMN_NAME",
                "FKTABLE_NAME", "FKCOLUMN_NAME"), null, null, "customers", null, null, null));
        assertEquals(List.of("[abs_value]"), rows(c, MetadataSourceID.PROCEDURES,
            List.of("PROCEDURE_NAME"), null, "public", "abs%"));
        assertEquals(List.of("[abs_value, 1, Integer]"), rows(c, MetadataSourceID.PROCEDURE_COLUMNS,
            List.of("PROCEDURE_NAME", "ORDINAL_POSITION", "TYPE_NAME"), null, null, "abs_value", "%"));
        assertEquals(List.of("[id, -5]"), rows(c, MetadataSourceID.SPECIAL_COLUMNS,
            List.of("COLUMN_NAME", "DATA_TYPE"), null, "public", "customers"));
        assertEquals(16, rows(c, MetadataSourceID.TYPE_INFO, List.of("TYPE_NAME")).size());
        IResultSet empty = c.createStatement().createDataEngine().makeNewMetadataResult(
            MetadataSourceID.FUNCTIONS, new ArrayList<>(), null, null, false);
        // FUNCTIONS yields an empty result with neither columns nor rows rather than an error.
        assertTrue(empty.getColumnNames().isEmpty());
        assertFalse(empty.moveToNextRow());
        c.close();
    }
}
