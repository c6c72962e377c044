/*
 * Pairs a value with a type code and checks both at construction, so getInt only ever sees values
 * that passed the range check.
 */
package com.nortebex.dsi.core.utilities;

import com.nortebex.dsi.exceptions.IncorrectTypeException;
import com.nortebex.dsi.exceptions.NumericOverflowException;
import com.nortebex.dsi.exceptions.UtilsException;
import com.nortebex.dsi.utilities.DSIMessageKey;

/**
 * A value with its type code: 0 String, 2 Character, 3 unsigned 32-bit Long, 5 unsigned 16-bit
 * Short.
 */
public class Variant
{
    /**
     * Indexed by type code; a null slot marks a code that is not accepted.
     */
    private static final Class<?>[] TYPES = { String.class, null, Character.class, Long.class,
        null, Short.class };

    private final int m_type;
    private final Object m_value;

    public Variant(int type, Object value) throws IncorrectTypeException, NumericOverflowException
    {
        // A null value passes for any accepted code, but getInt later refuses it.
        if (type < 0 || type >= TYPES.length || null == TYPES[type]
            || (null != value && !TYPES[type].isInstance(value)))
        {
            throw new IncorrectTypeException(DSIMessageKey.INCORRECT_TYPE, String.valueOf(type),
                String.valueOf(value));
        }
        // Every number, a Short as well as a Long, must lie in 0 to 4294967295; for example -1 and
        // 4294967296 both throw.
        if (value instanceof Number
            && (((Number) value).longValue() < 0 || ((Number) value).longValue() > 0xFFFFFFFFL))
        {
            throw new NumericOverflowException(DSIMessageKey.NUMERIC_OVERFLOW, value.toString());
        }
        m_type = type;
        m_value = value;
    }

    public int getInt() throws UtilsException
    {
        // Values above Integer.MAX_VALUE, such as 3000000000, would turn negative in intValue, so
        // they are refused.
        if (!(m_value instanceof Number) || ((Number) m_value).longValue() > Integer.MAX_VALUE)
        {
            throw new UtilsException(DSIMessageKey.INVALID_CONVERSION, String.valueOf(m_value),
                String.valueOf(m_type));
        }
        return ((Number) m_value).intValue();
    }
}
