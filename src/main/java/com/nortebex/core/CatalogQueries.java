/*
 * Builds once, in a static initializer, a map from each metadata id to the SQL text that answers
 * it from the server's v_catalog tables. Constant columns such as NULLs, fixed codes and
 * current_database() fill the positions the catalog has no data for, so every result carries the
 * full column list in order. VConnection.getMetadataSource looks the text up with get, sends it,
 * and upper-cases the returned column names.
 */
package com.nortebex.core;

import com.nortebex.dsi.dataengine.utilities.MetadataSourceID;

import java.util.EnumMap;
import java.util.Map;

/**
 * The queries of the server's catalog (v_catalog) that answer each metadata id, with the columns
 * named and ordered as java.sql.DatabaseMetaData documents them.
 */
final class CatalogQueries
{
    /**
     * An EnumMap holds one query per id; an id the static block never puts has no entry, so get
     * returns null for it.
     */
    private static final Map<MetadataSourceID, String> s_queries =
        new EnumMap<>(MetadataSourceID.class);

    static
    {
        // Shared by SCHEMA_ONLY and CATALOG_SCHEMA_ONLY; ORDER BY 2, 1 sorts by TABLE_CATALOG,
        // then TABLE_SCHEM.
        String schemas = "SELECT schema_name AS TABLE_SCHEM, current_database() AS TABLE_CATALOG"
            + " FROM v_catalog.schemata ORDER BY 2, 1";
        // Spliced into COLUMNS and SPECIAL_COLUMNS through formatted: the column's character
        // length if set, else its numeric precision, else its type's column_size, e.g. a
        // varchar(20) column gives 20.
        String columnSize = "COALESCE(c.character_maximum_length, c.numeric_precision, t.column_size)";
        s_queries.put(MetadataSourceID.CATALOG_ONLY, "SELECT current_database() AS TABLE_CAT");
        s_queries.put(MetadataSourceID.SCHEMA_ONLY, schemas);
        s_queries.put(MetadataSourceID.CATALOG_SCHEMA_ONLY, schemas);
        s_queries.put(MetadataSourceID.TABLETYPE_ONLY,
            "SELECT DISTINCT table_type AS TABLE_TYPE FROM v_catalog.all_tables ORDER BY 1");
        // Ordinals 4, 1, 2, 3 sort by TABLE_TYPE, TABLE_CAT, TABLE_SCHEM, then TABLE_NAME.
        s_queries.put(MetadataSourceID.TABLES, """
            SELECT current_database() AS TABLE_CAT, schema_name AS TABLE_SCHEM,
            table_name AS TABLE_NAME, table_type AS TABLE_TYPE, remarks AS REMARKS,
            NULL AS TYPE_CAT, NULL AS TYPE_SCHEM, NULL AS TYPE_NAME,
            NULL AS SELF_REFERENCING_COL_NAME, NULL AS REF_GENERATION
            FROM v_catalog.all_tables ORDER BY 4, 1, 2, 3""");
        // NULLABLE maps is_nullable to 1 or 0 (DatabaseMetaData.columnNullable and columnNoNulls)
        // and IS_NULLABLE to YES or NO; ORDER BY 2, 3, 17 sorts by schema, table, then
        // ORDINAL_POSITION.
        s_queries.put(MetadataSourceID.COLUMNS, """
            SELECT current_database() AS TABLE_CAT, c.table_schema AS TABLE_SCHEM,
            c.table_name AS TABLE_NAME, c.column_name AS COLUMN_NAME, t.jdbc_type AS DATA_TYPE,
            t.type_name AS TYPE_NAME, %s AS COLUMN_SIZE, NULL AS BUFFER_LENGTH,
            c.numeric_scale AS DECIMAL_DIGITS, 10 AS NUM_PREC_RADIX,
            CASE WHEN c.is_nullable THEN 1 ELSE 0 END AS NULLABLE, NULL AS REMARKS,
            c.column_default AS COLUMN_DEF, NULL AS SQL_DATA_TYPE, NULL AS SQL_DATETIME_SUB,
            c.character_maximum_length AS CHAR_OCTET_LENGTH, c.ordinal_position AS ORDINAL_POSITION,
            CASE WHEN c.is_nullable THEN 'YES' ELSE 'NO' END AS IS_NULLABLE,
            NULL AS SCOPE_CATALOG, NULL AS SCOPE_SCHEMA, NULL AS SCOPE_TABLE,
            NULL AS SOURCE_DATA_TYPE, 'NO' AS IS_AUTOINCREMENT, 'NO' AS IS_GENERATEDCOLUMN
            FROM v_catalog.columns c JOIN v_catalog.types t ON t.type_id = c.data_type_id
            ORDER BY 2, 3, 17""".formatted(columnSize));
        // Each grant on a table joins to every column of that table, so a table with 3 columns and
        // 2 grants yields 6 rows; sorted by COLUMN_NAME, then PRIVILEGE.
        s_queries.put(MetadataSourceID.COLUMN_PRIVILEGES, """
            SELECT current_database() AS TABLE_CAT, g.table_schema AS TABLE_SCHEM,
            g.table_name AS TABLE_NAME, c.column_name AS COLUMN_NAME, g.grantor AS GRANTOR,
            g.grantee AS GRANTEE, g.privilege_type AS PRIVILEGE, g.is_grantable AS IS_GRANTABLE
            FROM v_catalog.grants g JOIN v_catalog.columns c ON c.table_schema = g.table_schema
            AND c.table_name = g.table_name ORDER BY 4, 7""");
        // Sorted by schema, table, then PRIVILEGE.
        s_queries.put(MetadataSourceID.TABLE_PRIVILEGES, """
            SELECT current_database() AS TABLE_CAT, table_schema AS TABLE_SCHEM,
            table_name AS TABLE_NAME, grantor AS GRANTOR, grantee AS GRANTEE,
            privilege_type AS PRIVILEGE, is_grantable AS IS_GRANTABLE
            FROM v_catalog.grants ORDER BY 2, 3, 6""");
        // Sorted by COLUMN_NAME alone.
        s_queries.put(MetadataSourceID.PRIMARY_KEYS, """
            SELECT current_database() AS TABLE_CAT, table_schema AS TABLE_SCHEM,
            table_name AS TABLE_NAME, column_name AS COLUMN_NAME, ordinal_position AS KEY_SEQ,
            constraint_name AS PK_NAME FROM v_catalog.primary_keys ORDER BY 4""");
        // UPDATE_RULE and DELETE_RULE are fixed at 1 (importedKeyRestrict) and DEFERRABILITY at 7
        // (importedKeyNotDeferrable); sorted by the referenced table's catalog, schema and name,
        // then KEY_SEQ.
        s_queries.put(MetadataSourceID.FOREIGN_KEYS, """
            SELECT current_database() AS PKTABLE_CAT, reference_table_schema AS PKTABLE_SCHEM,
            reference_table_name AS PKTABLE_NAME, reference_column_name AS PKCOLUMN_NAME,
            current_database() AS FKTABLE_CAT, table_schema AS FKTABLE_SCHEM,
            table_name AS FKTABLE_NAME, column_name AS FKCOLUMN_NAME, ordinal_position AS KEY_SEQ,
            1 AS UPDATE_RULE, 1 AS DELETE_RULE, constraint_name AS FK_NAME, NULL AS PK_NAME,
            7 AS DEFERRABILITY FROM v_catalog.foreign_keys ORDER BY 1, 2, 3, 9""");
        // Every user function is reported with PROCEDURE_TYPE 2 (procedureReturnsResult); sorted
        // by schema, name, then SPECIFIC_NAME.
        s_queries.put(MetadataSourceID.PROCEDURES, """
            SELECT current_database() AS PROCEDURE_CAT, schema_name AS PROCEDURE_SCHEM,
            function_name AS PROCEDURE_NAME, NULL AS RESERVED1, NULL AS RESERVED2,
            NULL AS RESERVED3, NULL AS REMARKS, 2 AS PROCEDURE_TYPE, specific_name AS SPECIFIC_NAME
            FROM v_catalog.user_functions ORDER BY 2, 3, 9""");
        // Every parameter is COLUMN_TYPE 1 (procedureColumnIn) with NULLABLE 2
        // (procedureNullableUnknown); ORDER BY 2, 3, 20, 18 puts SPECIFIC_NAME before
        // ORDINAL_POSITION, so the parameters of each overload stay together.
        s_queries.put(MetadataSourceID.PROCEDURE_COLUMNS, """
            SELECT current_database() AS PROCEDURE_CAT, p.schema_name AS PROCEDURE_SCHEM,
            p.function_name AS PROCEDURE_NAME, p.parameter_name AS COLUMN_NAME, 1 AS COLUMN_TYPE,
            t.jdbc_type AS DATA_TYPE, t.type_name AS TYPE_NAME, t.column_size AS PRECISION,
            t.column_size AS LENGTH, NULL AS SCALE, 10 AS RADIX, 2 AS NULLABLE, NULL AS REMARKS,
            NULL AS COLUMN_DEF, NULL AS SQL_DATA_TYPE, NULL AS SQL_DATETIME_SUB,
            NULL AS CHAR_OCTET_LENGTH, p.ordinal_position AS ORDINAL_POSITION, '' AS IS_NULLABLE,
            p.specific_name AS SPECIFIC_NAME FROM v_catalog.user_function_parameters p
            JOIN v_catalog.types t ON t.type_id = p.data_type_id ORDER BY 2, 3, 20, 18""");
        // The table's columns follow the JDBC ones, for the filters to apply to.
        s_queries.put(MetadataSourceID.SPECIAL_COLUMNS, """
            SELECT 2 AS SCOPE, c.column_name AS COLUMN_NAME, t.jdbc_type AS DATA_TYPE,
            t.type_name AS TYPE_NAME, %s AS COLUMN_SIZE, NULL AS BUFFER_LENGTH,
            c.numeric_scale AS DECIMAL_DIGITS, 1 AS PSEUDO_COLUMN, current_database() AS TABLE_CAT,
            c.table_schema AS TABLE_SCHEM, c.table_name AS TABLE_NAME
            FROM v_catalog.primary_keys k JOIN v_catalog.columns c
            ON c.table_schema = k.table_schema AND c.table_name = k.table_name
            AND c.column_name = k.column_name JOIN v_catalog.types t ON t.type_id = c.data_type_id
            ORDER BY 1""".formatted(columnSize));
        // Every type is reported NULLABLE 1 (typeNullable) and SEARCHABLE 3 (typeSearchable), with
        // minimum and maximum scale 0; sorted by DATA_TYPE.
        s_queries.put(MetadataSourceID.TYPE_INFO, """
            SELECT type_name AS TYPE_NAME, jdbc_type AS DATA_TYPE, column_size AS PRECISION,
            NULL AS LITERAL_PREFIX, NULL AS LITERAL_SUFFIX, NULL AS CREATE_PARAMS, 1 AS NULLABLE,
            FALSE AS CASE_SENSITIVE, 3 AS SEARCHABLE, FALSE AS UNSIGNED_ATTRIBUTE,
            FALSE AS FIXED_PREC_SCALE, FALSE AS AUTO_INCREMENT, type_name AS LOCAL_TYPE_NAME,
            0 AS MINIMUM_SCALE, 0 AS MAXIMUM_SCALE, NULL AS SQL_DATA_TYPE, NULL AS SQL_DATETIME_SUB,
            10 AS NUM_PREC_RADIX FROM v_catalog.types ORDER BY 2""");
    }

    private CatalogQueries()
    {
    }

    static String get(MetadataSourceID id)
    {
        // Returns null for an id that has no query in the map.
        return s_queries.get(id);
    }
}
