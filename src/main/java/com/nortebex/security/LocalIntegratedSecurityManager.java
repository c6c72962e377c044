/*
 * Creates GSS-API security contexts for the Kerberos v5 mechanism. The constructor prepares one
 * mechanism Oid shared by all instances, and getNewSecurityContext passes it and the current
 * logger to each new LocalSecurityContext. Thread impersonation requests are accepted but ignored.
 */
package com.nortebex.security;

import com.nortebex.dsi.security.IIntegratedSecurityManager;
import com.nortebex.dsi.security.ISecurityContext;
import com.nortebex.support.ILogger;
import com.nortebex.support.LogUtilities;

import java.security.AccessController;

import javax.naming.OperationNotSupportedException;
import javax.security.auth.Subject;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Allows you to acquire the local Kerberos ticket at authentication time.
 * 
 */
public class LocalIntegratedSecurityManager implements
		IIntegratedSecurityManager {

	private static Oid s_kerberos5Oid = null;

	private ILogger m_log;

	public LocalIntegratedSecurityManager(ILogger log) throws GSSException {
		LogUtilities.logFunctionEntrance(log, log);

		// Only the first instance creates the Oid, and later constructors reuse it.
		if (null == s_kerberos5Oid) {
			s_kerberos5Oid = new Oid("1.2.840.113554.1.2.2");
		}

		m_log = log;
	}

    /*
	 * Interface implementation
	 */

	@Override
	public void enableThreadImpersonation(boolean enable)
			throws OperationNotSupportedException {
		LogUtilities.logFunctionEntrance(getLogger());
		// Do nothing.
    }

	@Override
    public ILogger getLogger() {
		return m_log;
    }

	@Override
	public ISecurityContext getNewSecurityContext(String serverName)
			throws GSSException {
		LogUtilities.logFunctionEntrance(getLogger());

		// Each call builds a new context that keeps the logger current at this moment, so a later
		// setLogger leaves existing contexts unchanged.
		return new LocalSecurityContext(serverName, s_kerberos5Oid, m_log);
    }

	@Override
	public Object getSubject() {
		LogUtilities.logFunctionEntrance(getLogger());
		// Yields null when no Subject is bound to the caller's access-control context.
		return Subject.getSubject(AccessController.getContext());
    }

	@Override
	public void setLogger(ILogger log) {
		m_log = log;
	}
}
