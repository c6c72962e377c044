/*
 * Gives tests connections to one shared StandInServer, created on the first call on a port the
 * system picks.
 */
package com.nortebex;

import com.nortebex.core.VConnection;
import com.nortebex.core.VDriver;
import com.nortebex.core.VEnvironment;

import java.util.Properties;

import standin.StandInServer;

/**
 * Connects tests to one in-process stand-in server, started on a free port on first use.
 */
final class StandIn
{
    private static StandInServer s_server;

    /**
     * Settings are name/value pairs added after Port, so an odd count throws
     * ArrayIndexOutOfBoundsException. Synchronization stops concurrent first calls from starting
     * two servers.
     */
    static synchronized VConnection connect(String... settings) throws Exception
    {
        if (null == s_server)
        {
            s_server = new StandInServer(0, "vdb", null);
        }
        Properties properties = new Properties();
        properties.setProperty("Port", String.valueOf(s_server.getPort()));
        for (int i = 0; i < settings.length; i += 2)
        {
            properties.setProperty(settings[i], settings[i + 1]);
        }
        VConnection connection =
            ((VEnvironment) new VDriver().createEnvironment()).createConnection();
        connection.connect(properties);
        return connection;
    }
}
