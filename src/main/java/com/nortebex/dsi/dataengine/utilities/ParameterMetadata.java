package com.nortebex.dsi.dataengine.utilities;

/**
 * What a statement parameter takes: its type, size and nullability.
 */
public class ParameterMetadata
{
    private final TypeMetadata m_typeMetadata;
    private final long m_columnLength;
    private final String m_typeName;
    private final Nullable m_nullable;
    private boolean m_convertInputToString;

    public ParameterMetadata(int parameterNumber, ParameterType parameterType,
        TypeMetadata typeMetadata, long columnLength, String typeName, boolean typesAreKnown,
        Nullable nullable)
    {
        m_typeMetadata = typeMetadata;
        m_columnLength = columnLength;
        m_typeName = typeName;
        m_nullable = nullable;
    }

    public TypeMetadata getTypeMetadata()
    {
        return m_typeMetadata;
    }

    public long getColumnLength()
    {
        return m_columnLength;
    }

    public String getTypeName()
    {
        return m_typeName;
    }

    public Nullable getNullable()
    {
        return m_nullable;
    }

    /**
     * Whether the value is sent to the server as text rather than in binary.
     */
    public void setConvertInputToString(boolean convertInputToString)
    {
        m_convertInputToString = convertInputToString;
    }
}
