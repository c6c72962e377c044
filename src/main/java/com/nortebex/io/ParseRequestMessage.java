package com.nortebex.io;

/**
 * Parses statement text into a named (or, with "", the unnamed) prepared statement.
 */
public class ParseRequestMessage extends RequestMessage
{
    public static final MessageType LEGAL_RESPONSE = MessageType.ParseComplete;

    /**
     * @param parameterTypes The type oids of the parameters that are given in advance.
     */
    public ParseRequestMessage(String name, String statement, int[] parameterTypes)
    {
        super('P');
        addString(name).addString(statement).addInt16(parameterTypes.length);
        for (int type : parameterTypes)
        {
            addInt32(type);
        }
    }
}
