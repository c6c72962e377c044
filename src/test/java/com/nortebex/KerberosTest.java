/*
 * Runs an in-process Kerby KDC holding a user principal and a service principal, and starts a
 * StandInServer that accepts Kerberos logins as the service. It checks that a connection made
 * inside Subject.doAs for the user authenticates, while one made with no subject fails with the
 * bundle text.
 */
package com.nortebex;

import static org.junit.jupiter.api.Assertions.*;

import com.nortebex.core.VConnection;
import com.nortebex.core.VDriver;
import com.nortebex.core.VEnvironment;
import com.nortebex.security.LocalIntegratedSecurityManager;
import com.nortebex.support.exceptions.ErrorException;

import java.io.File;
import java.net.ServerSocket;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.Properties;

import javax.security.auth.Subject;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.jupiter.api.Test;

import standin.KerberosLogin;
import standin.StandInServer;

class KerberosTest
{
    @Test
    void connectionLogsInWithTheCallersKerberosCredentials() throws Exception
    {
        File dir = new File("target/kdc");
        dir.mkdirs();
        SimpleKdcServer kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir);
        kdc.setKdcRealm("EXAMPLE.COM");
        kdc.setKdcHost("localhost");
        kdc.setAllowUdp(false);
        // A port freed right after binding port 0 is handed to the KDC, which listens on TCP only.
        try (ServerSocket socket = new ServerSocket(0))
        {
            kdc.setKdcTcpPort(socket.getLocalPort());
        }
        kdc.init();
        kdc.start();
        File keytab = new File(dir, "test.keytab");
        keytab.delete();
        // Both principals go into one keytab, which is deleted first so that no old keys remain in
        // it.
        kdc.createAndExportPrincipals(keytab, "tester", "vertica/localhost");
        // The JVM's Kerberos library reads its krb5.conf path from this property, so it must be
        // set before the logins below.
        System.setProperty("java.security.krb5.conf", new File(dir, "krb5.conf").getPath());

        Subject service = KerberosLogin.login("vertica/localhost", keytab.getPath(), false);
        Subject user = KerberosLogin.login("tester", keytab.getPath(), true);
        try (StandInServer server = new StandInServer(0, "kdb", service))
        {
            Properties settings = new Properties();
            settings.setProperty("Port", String.valueOf(server.getPort()));
            // Connecting inside doAs lets the driver find the user's credentials in the current
            // access-control context.
            VConnection connection = Subject.doAs(user, (PrivilegedExceptionAction<VConnection>) () ->
            {
                VConnection c = ((VEnvironment) new VDriver().createEnvironment()).createConnection();
                c.connect(settings);
                return c;
            });
            assertTrue(connection.isAlive());
            LocalIntegratedSecurityManager manager = new LocalIntegratedSecurityManager(null);
            // getSubject returns the very Subject of the enclosing doAs call.
            assertSame(user, Subject.doAs(user, (PrivilegedAction<Object>) manager::getSubject));
            connection.close();

            VConnection anonymous =
                ((VEnvironment) new VDriver().createEnvironment()).createConnection();
            // With no subject in the context, the same settings fail authentication.
            ErrorException e = assertThrows(ErrorException.class, () -> anonymous.connect(settings));
            assertTrue(e.getMessage().startsWith("Kerberos authentication failed: "), e.getMessage());
        }
        finally
        {
            // Stopping the KDC in finally releases its port even when an assertion fails.
            kdc.stop();
        }
    }
}
