package com.nortebex.dsi.security;

import com.nortebex.support.ILogger;

import org.ietf.jgss.GSSException;

/**
 * One security exchange with a server: the tokens to send until the context is established.
 */
public interface ISecurityContext
{
    ILogger getLogger();

    /**
     * The first token to send.
     */
    byte[] getToken() throws GSSException;

    boolean isEstablished();

    /**
     * The token that answers the server's challenge, or null when there is none to send.
     */
    byte[] updateToken(byte[] challenge) throws GSSException;
}
