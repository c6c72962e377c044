package com.nortebex.dsi.dataengine.utilities;

/**
 * The catalog columns that metadata filters apply to, named as the JDBC metadata columns.
 */
public enum MetadataSourceColumnTag
{
    TABLE_CAT, TABLE_CATALOG, TABLE_SCHEM, TABLE_NAME, TABLE_TYPE, COLUMN_NAME,
    PROCEDURE_CAT, PROCEDURE_SCHEM, PROCEDURE_NAME,
    PKTABLE_CAT, PKTABLE_SCHEM, PKTABLE_NAME, FKTABLE_CAT, FKTABLE_SCHEM, FKTABLE_NAME
}
