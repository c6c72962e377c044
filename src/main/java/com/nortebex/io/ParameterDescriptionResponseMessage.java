/*
 * Decodes a parameter description body: a 16-bit count, then for each parameter a 32-bit type oid,
 * a 32-bit type modifier and a one-byte not-null flag.
 */
package com.nortebex.io;

/**
 * The type oid, type modifier and not-null flag of each parameter of a statement.
 */
public class ParameterDescriptionResponseMessage extends ResponseMessage
{
    private final int[] m_types;
    private final int[] m_typmods;
    private final boolean[] m_notNulls;

    public ParameterDescriptionResponseMessage(byte[] body)
    {
        super(MessageType.ParameterDescription, body);
        int count = readInt16();
        // The three arrays run in parallel, with index i holding parameter i; a count of 0 leaves
        // them all empty.
        m_types = new int[count];
        m_typmods = new int[count];
        m_notNulls = new boolean[count];
        for (int i = 0; i < count; i++)
        {
            m_types[i] = readInt32();
            m_typmods[i] = readInt32();
            m_notNulls[i] = 0 != readByte();
        }
    }

    public int[] getParameterTypes()
    {
        return m_types;
    }

    public int[] getParameterTypmods()
    {
        return m_typmods;
    }

    public boolean[] getParameterNotNulls()
    {
        return m_notNulls;
    }
}
