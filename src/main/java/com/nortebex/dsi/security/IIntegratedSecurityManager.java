package com.nortebex.dsi.security;

import com.nortebex.support.ILogger;

import javax.naming.OperationNotSupportedException;

import org.ietf.jgss.GSSException;

/**
 * Makes the security contexts of an integrated (Kerberos) login.
 */
public interface IIntegratedSecurityManager
{
    void enableThreadImpersonation(boolean enable) throws OperationNotSupportedException;

    ILogger getLogger();

    ISecurityContext getNewSecurityContext(String serverName) throws GSSException;

    /**
     * The JAAS Subject whose credentials the login uses, or null.
     */
    Object getSubject();

    void setLogger(ILogger log);
}
