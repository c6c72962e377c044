package com.nortebex.dsi.dataengine.utilities;

import static com.nortebex.dsi.dataengine.utilities.MetadataSourceColumnTag.*;

/**
 * The catalog metadata a caller can ask for. Each id names the columns its filters apply to, in
 * the argument order of the matching java.sql.DatabaseMetaData call, and which of them take a
 * pattern (bit i set: filter i is a pattern).
 */
public enum MetadataSourceID
{
    CATALOG_ONLY(0),
    SCHEMA_ONLY(0),
    CATALOG_SCHEMA_ONLY(0b10, TABLE_CATALOG, TABLE_SCHEM),
    TABLETYPE_ONLY(0),
    TABLES(0b0110, TABLE_CAT, TABLE_SCHEM, TABLE_NAME, TABLE_TYPE),
    COLUMNS(0b1110, TABLE_CAT, TABLE_SCHEM, TABLE_NAME, COLUMN_NAME),
    COLUMN_PRIVILEGES(0b1000, TABLE_CAT, TABLE_SCHEM, TABLE_NAME, COLUMN_NAME),
    TABLE_PRIVILEGES(0b110, TABLE_CAT, TABLE_SCHEM, TABLE_NAME),
    PRIMARY_KEYS(0, TABLE_CAT, TABLE_SCHEM, TABLE_NAME),
    FOREIGN_KEYS(0, PKTABLE_CAT, PKTABLE_SCHEM, PKTABLE_NAME, FKTABLE_CAT, FKTABLE_SCHEM,
        FKTABLE_NAME),
    PROCEDURES(0b110, PROCEDURE_CAT, PROCEDURE_SCHEM, PROCEDURE_NAME),
    PROCEDURE_COLUMNS(0b1110, PROCEDURE_CAT, PROCEDURE_SCHEM, PROCEDURE_NAME, COLUMN_NAME),
    SPECIAL_COLUMNS(0, TABLE_CAT, TABLE_SCHEM, TABLE_NAME),
    TYPE_INFO(0),
    FUNCTIONS(0),
    FUNCTION_COLUMNS(0),
    INDEX_INFO(0),
    VERSION_COLUMNS(0),
    UDT(0),
    SUPER_TABLES(0),
    SUPER_TYPES(0),
    ATTRIBUTES(0),
    PSEUDO_COLUMNS(0);

    private final int m_patternBits;
    private final MetadataSourceColumnTag[] m_filterTags;

    MetadataSourceID(int patternBits, MetadataSourceColumnTag... filterTags)
    {
        m_patternBits = patternBits;
        m_filterTags = filterTags;
    }

    public MetadataSourceColumnTag[] getFilterTags()
    {
        return m_filterTags;
    }

    public boolean isPattern(int filterIndex)
    {
        return 0 != (m_patternBits & (1 << filterIndex));
    }
}
