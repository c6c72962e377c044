package com.nortebex.security;

import com.nortebex.dsi.core.impl.DSIDriver;
import com.nortebex.dsi.security.ISecurityContext;
import com.nortebex.dsi.utilities.DSIMessageKey;
import com.nortebex.support.ILogger;
import com.nortebex.support.LogUtilities;
import com.nortebex.support.exceptions.ExceptionType;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Represents a context where authentication is handled by a ticket that's in your local ticket
 * cache.
 * 
 */
public class LocalSecurityContext implements ISecurityContext {

	/**
	 * Created once per instance. Its request flags are set before any token is produced.
	 */
	private GSSContext m_context;
	private ILogger m_log;

	public LocalSecurityContext(String serverName, Oid mech, ILogger log)
			throws GSSException {
		
		LogUtilities.logFunctionEntrance(log, serverName, mech, log);
		m_log = log;
		initializeContext(serverName, mech);
	}

    /*
	 * Interface implementation
	 */

	@Override
	public ILogger getLogger() {
		return m_log;
	}

	@Override
	public byte[] getToken() throws GSSException {
		LogUtilities.logFunctionEntrance(getLogger());

		// Use an empty token when generating the initial exchange.
		return generateToken(new byte[0]);
	}

	@Override
	public boolean isEstablished() {
		LogUtilities.logFunctionEntrance(getLogger());
		// Callers pass each server challenge to updateToken until this returns true.
		return m_context.isEstablished();
	}

	@Override
	public byte[] updateToken(byte[] challenge) throws GSSException {
		LogUtilities.logFunctionEntrance(getLogger());
		return generateToken(challenge);
	}

    /*
	 * Helper methods
	 */

	private byte[] generateToken(byte[] token) throws GSSException {
		LogUtilities.logFunctionEntrance(getLogger());

		// Produces context token
		byte[] tokenGenerated = m_context.initSecContext(token, 0,
				token.length);

        // For debugging, log the length of the generated token.
		LogUtilities
				.logDebug(
						DSIDriver.s_DSIMessages.createGeneralException(
								DSIMessageKey.GENERATED_TOKEN_LENGTH.name(),
								Integer.toString(tokenGenerated != null ? tokenGenerated.length : 0),
								ExceptionType.DEFAULT), getLogger());

		// initSecContext may return null when no token needs sending. The length is then logged as
		// 0 and null goes back to the caller.
		return tokenGenerated;
	}

	private void initializeContext(String serverName, Oid mech)
            throws GSSException {
		GSSManager gssManager = GSSManager.getInstance();

		// A null name type lets the mechanism parse serverName in its default form.
		GSSName gssName = gssManager.createName(serverName, null);

		// For debugging, log the server name returned by GSS.
		LogUtilities.logDebug(
				DSIDriver.s_DSIMessages.createGeneralException(
						DSIMessageKey.SERVER_NAME_RETURNED_BY_GSS.name(),
						(gssName != null) ? gssName.toString() : "NULL",
						ExceptionType.DEFAULT), getLogger());

		// Declare security settings for the data transfer
		m_context = gssManager.createContext(gssName, mech, null,
				GSSContext.DEFAULT_LIFETIME);
		// These flags are only requests, and they must be set before the first initSecContext
		// call. The null credential passed to createContext makes GSS use the caller's default
		// credentials.
		m_context.requestMutualAuth(true);
		m_context.requestConf(true);
		m_context.requestInteg(true);
		m_context.requestCredDeleg(true);
	}
}
