/*
 * Part of the STAND-IN for the database server (see StandInServer): a Kerberos login with a
 * keytab through JAAS's Krb5LoginModule.
 */
package standin;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/** Logs a principal in from its keytab. */
public final class KerberosLogin
{
    private KerberosLogin()
    {
    }

    /**
     * @param initiator True for a client, false for a service that accepts logins.
     */
    public static Subject login(String principal, String keytab, boolean initiator)
        throws LoginException
    {
        AppConfigurationEntry entry = new AppConfigurationEntry(
            "com.sun.security.auth.module.Krb5LoginModule",
            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
            Map.of("principal", principal, "keyTab", keytab, "useKeyTab", "true", "storeKey",
                "true", "doNotPrompt", "true", "refreshKrb5Config", "true", "isInitiator",
                String.valueOf(initiator)));
        LoginContext context = new LoginContext("standin", new Subject(), null,
            new Configuration()
            {
                @Override
                public AppConfigurationEntry[] getAppConfigurationEntry(String name)
                {
                    return new AppConfigurationEntry[] { entry };
                }
            });
        context.login();
        return context.getSubject();
    }
}
