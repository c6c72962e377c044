package com.nortebex.dsi.dataengine.utilities;

/**
 * The SQL type (a java.sql.Types code) of a value, with its scale.
 */
public class TypeMetadata
{
    private final int m_sqlType;
    private final int m_scale;

    public TypeMetadata(int sqlType, int scale)
    {
        m_sqlType = sqlType;
        m_scale = scale;
    }

    public int getSqlType()
    {
        return m_sqlType;
    }

    public int getScale()
    {
        return m_scale;
    }
}
