package com.nortebex.io;

/**
 * Asks the server to send the responses it holds.
 */
public class FlushRequestMessage extends RequestMessage
{
    public FlushRequestMessage()
    {
        super('H');
    }
}
