/*
 * Turns a server type oid and type modifier into JDBC metadata. A static table gives each known
 * oid a name, a java.sql.Types code and a default size, and a modifier of at least 4 overrides the
 * size or supplies the numeric scale. Oids missing from the table come back as Unknown,
 * Types.OTHER and size 0.
 */
package com.nortebex.util;

import com.nortebex.dsi.dataengine.utilities.TypeMetadata;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * The SQL type, size and name of the server's types, from the type oid and type modifier.
 * Character and binary modifiers are the length + 4; numeric modifiers ((precision << 16) | scale) + 4.
 */
public final class TypeUtils
{
    private static final int NUMERIC = 16;

    /** By type oid: name, java.sql.Types code, size (the default, for types with a length). */
    private static final Map<Integer, Object[]> s_types = new HashMap<>();

    static
    {
        Object[][] types = { { 5, "Boolean", Types.BOOLEAN, 1 }, { 6, "Integer", Types.BIGINT, 20 },
            { 7, "Float", Types.DOUBLE, 15 }, { 8, "Char", Types.CHAR, 1 },
            { 9, "Varchar", Types.VARCHAR, 80 }, { 10, "Date", Types.DATE, 10 },
            { 11, "Time", Types.TIME, 15 }, { 12, "Timestamp", Types.TIMESTAMP, 29 },
            { 13, "TimestampTz", Types.TIMESTAMP_WITH_TIMEZONE, 35 },
            { 14, "Interval", Types.OTHER, 25 }, { 15, "TimeTz", Types.TIME_WITH_TIMEZONE, 21 },
            { NUMERIC, "Numeric", Types.NUMERIC, 37 }, { 17, "Varbinary", Types.VARBINARY, 80 },
            { 115, "Long Varchar", Types.LONGVARCHAR, 1048576 },
            { 116, "Long Varbinary", Types.LONGVARBINARY, 1048576 },
            { 117, "Binary", Types.BINARY, 1 } };
        for (Object[] type : types)
        {
            s_types.put((Integer) type[0], type);
        }
    }

    private TypeUtils()
    {
    }

    public static TypeMetadata createTypeMetadata(int typeOid, int typmod)
    {
        // Numeric(10,2) has typmod ((10 << 16) | 2) + 4 = 655366, so the scale is 655362 & 0xFFFF
        // = 2; every other type, and any modifier below 4, gets scale 0.
        int scale = (NUMERIC == typeOid && typmod >= 4) ? (typmod - 4) & 0xFFFF : 0;
        return new TypeMetadata((Integer) type(typeOid)[2], scale);
    }

    public static long getColumnSize(int typeOid, int typmod)
    {
        int sqlType = (Integer) type(typeOid)[2];
        if (typmod >= 4 && NUMERIC == typeOid)
        {
            // For the same 655366 this gives 655362 >> 16 = 10, the precision.
            return (typmod - 4) >> 16;
        }
        if (typmod >= 4 && (Types.CHAR == sqlType || Types.VARCHAR == sqlType
            || Types.LONGVARCHAR == sqlType || Types.BINARY == sqlType
            || Types.VARBINARY == sqlType || Types.LONGVARBINARY == sqlType))
        {
            // Varchar(40) has typmod 44 and reports size 40; a modifier below 4 falls through to
            // the table's default, such as 80 for Varchar.
            return typmod - 4;
        }
        return (Integer) type(typeOid)[3];
    }

    public static String getTypeName(int typeOid, int typmod)
    {
        return (String) type(typeOid)[1];
    }

    private static Object[] type(int typeOid)
    {
        // A fresh row for each unknown oid leaves the shared table unchanged.
        return s_types.getOrDefault(typeOid, new Object[] { typeOid, "Unknown", Types.OTHER, 0 });
    }
}
