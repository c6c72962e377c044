package com.nortebex.io;

/**
 * Asks for the description of a prepared statement (ParameterDescription, then RowDescription or
 * NoData, then CommandDescription) or of a portal.
 */
public class DescribeRequestMessage extends RequestMessage
{
    public static final MessageType LEGAL_RESPONSE_STEP1 = MessageType.ParameterDescription;

    public static final MessageType[] LEGAL_RESPONSES_STEP2 = { MessageType.RowDescription,
        MessageType.NoData };

    public DescribeRequestMessage(boolean isPortal, String name)
    {
        super('D');
        addByte(isPortal ? 'P' : 'S').addString(name);
    }
}
