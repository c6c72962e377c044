package com.nortebex.io;

/**
 * Closes a prepared statement or a portal on the server; the answer is CloseComplete.
 */
public class CloseRequestMessage extends RequestMessage
{
    public CloseRequestMessage(String name, boolean isPortal)
    {
        super('C');
        addByte(isPortal ? 'P' : 'S').addString(name);
    }
}
