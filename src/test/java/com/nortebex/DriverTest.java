/*
 * Checks the driver's static constants, a connection's liveness and server parameters, the bundle
 * text and SQLSTATE of a refused connection, and that EvalLicense rejects a missing, a 10-byte and
 * a 28-byte licence file.
 */
package com.nortebex;

import static org.junit.jupiter.api.Assertions.*;

import com.nortebex.core.VConnection;
import com.nortebex.core.VDriver;
import com.nortebex.core.VEnvironment;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.utilities.EvalLicense;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class DriverTest
{
    @Test
    void driverLoadsItsPropertiesAndConnects() throws Exception
    {
        assertEquals("nortebex-driver.jar", VDriver.DRIVER_FILENAME);
        assertNotNull(VDriver.SERVER_PRODUCT_NAME);
        assertNotNull(VDriver.DRIVER_VERSION);
        VConnection connection = StandIn.connect();
        assertTrue(connection.isAlive());
        // The flag and the raw standard_conforming_strings parameter must agree.
        assertTrue(connection.useStandardConformingStrings());
        assertEquals("on", connection.getServerParameters().get("standard_conforming_strings"));
        connection.close();
        assertFalse(connection.isAlive());
    }

    @Test
    void refusedConnectionGivesTheBundleText() throws Exception
    {
        int port;
        // Binding port 0 picks a free port, and closing the socket at once leaves nothing
        // listening there, so connect is refused.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        Properties settings = new Properties();
        settings.setProperty("Port", String.valueOf(port));
        VConnection connection =
            ((VEnvironment) new VDriver().createEnvironment()).createConnection();
        ErrorException e = assertThrows(ErrorException.class, () -> connection.connect(settings));
        assertTrue(e.getMessage().startsWith("Communication with the server failed: "));
        // 08S01 is the SQLSTATE of DiagState.DIAG_COMM_LINK_FAILURE.
        assertEquals("08S01", e.getSqlState());
    }

    @Test
    void licenceCheckRefusesMissingShortAndUnknownFiles() throws Exception
    {
        // The licence is looked for in the directory named by HOME; it is deleted first so the
        // check starts from a missing file.
        File licence = new File(System.getenv("HOME"), "Simba.lic");
        licence.getParentFile().mkdirs();
        licence.delete();
        SQLException e = assertThrows(SQLException.class, () -> new EvalLicense(null).validateLicense());
        assertEquals("[Vertica][VJDBC] The license file " + licence.getPath() + " cannot be read.",
            e.getMessage());

        Files.write(licence.toPath(), new byte[10]);
        e = assertThrows(SQLException.class, () -> new EvalLicense(null).validateLicense());
        assertEquals("[Vertica][VJDBC] The license file " + licence.getPath() + " is corrupted.",
            e.getMessage());

        // A longer file of zero bytes is refused as well; only the end of the message is checked
        // here.
        Files.write(licence.toPath(), new byte[28]);
        e = assertThrows(SQLException.class, () -> new EvalLicense(null).validateLicense());
        assertTrue(e.getMessage().endsWith("is corrupted."));
        licence.delete();
    }
}
