/*
 * Connects to the server at the Host and Port given as system properties and prints its
 * parameters. It then prepares an INSERT and a SELECT to print their parameter and result
 * descriptions, and loads two in-memory streams through one COPY. Last, it lists tables and the
 * columns of customers from catalog metadata, and closes. Each step uses the one connection,
 * through a new statement and data engine each time.
 */
package example;

import com.nortebex.core.VConnection;
import com.nortebex.core.VDriver;
import com.nortebex.core.VEnvironment;
import com.nortebex.dataengine.VQueryExecutor;
import com.nortebex.dsi.dataengine.interfaces.IResultSet;
import com.nortebex.dsi.dataengine.utilities.MetadataSourceID;
import com.nortebex.dsi.dataengine.utilities.ParameterMetadata;
import com.nortebex.io.RowDescriptionResponseMessage.Column;
import com.nortebex.jdbc.VerticaCopyStream;
import com.nortebex.jdbc.VerticaConnectionImpl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Runs the driver's jobs against a server (by default the stand-in on localhost:5433; the system
 * properties Host and Port point it elsewhere).
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        VDriver driver = new VDriver();
        // createEnvironment returns an interface type, so it is cast to VEnvironment to reach
        // createConnection; the connection it returns is not connected yet.
        VConnection connection = ((VEnvironment) driver.createEnvironment()).createConnection();
        Properties settings = new Properties();
        // System properties override the defaults, e.g. -DPort=5434 sends the same settings with
        // Port 5434.
        settings.setProperty("Host", System.getProperty("Host", "localhost"));
        settings.setProperty("Port", System.getProperty("Port", "5433"));
        settings.setProperty("Database", "vdb");
        // connect returns only once the server is ready for queries, so the server parameters
        // printed next are already filled in.
        connection.connect(settings);
        System.out.println(VDriver.SERVER_PRODUCT_NAME + " via " + VDriver.DRIVER_FILENAME + " "
            + VDriver.DRIVER_VERSION + "; server parameters: " + connection.getServerParameters());

        VQueryExecutor insert = connection.createStatement().createDataEngine()
            .prepare("INSERT INTO customers (id, name, balance) VALUES (?, ?, ?)");
        // Each of the INSERT's three placeholders is reported with its type name, column length
        // and nullability.
        for (ParameterMetadata parameter : insert.getParameterMetadata())
        {
            System.out.println("INSERT parameter: " + parameter.getTypeName() + "("
                + parameter.getColumnLength() + ") " + parameter.getNullable());
        }
        VQueryExecutor select = connection.createStatement().createDataEngine()
            .prepare("SELECT id, name FROM customers WHERE balance > ?");
        // getRowDescription returns a wildcard list, so each element is cast to Column to read its
        // name.
        for (Object column : select.getRowDescription())
        {
            System.out.println("SELECT column: " + ((Column) column).m_name);
        }

        List<InputStream> streams = new ArrayList<>();
        // Rows are UTF-8 text with '|' between fields; both streams feed the one COPY statement.
        streams.add(new ByteArrayInputStream("1|Ada|10.50\n2|Bob|7\n".getBytes(StandardCharsets.UTF_8)));
        streams.add(new ByteArrayInputStream("3|Cy|not a number\n".getBytes(StandardCharsets.UTF_8)));
        VerticaCopyStream copy = new VerticaCopyStream(new VerticaConnectionImpl(connection),
            "COPY customers FROM STDIN", streams);
        copy.start();
        // The third input row has text where the balance belongs; the rejected row numbers come
        // back through getRejects.
        System.out.println("COPY loaded " + copy.finish() + " rows; rejected rows " + copy.getRejects());

        IResultSet tables = connection.createStatement().createDataEngine().makeNewMetadataResult(
            MetadataSourceID.TABLES, new ArrayList<>(Arrays.asList(null, "public", "%", null)),
            null, null, false);
        // moveToNextRow returns false once the catalog rows run out.
        while (tables.moveToNextRow())
        {
            System.out.println("Table: " + tables.getData(2) + " (" + tables.getData(3) + ")");
        }
        IResultSet columns = connection.createStatement().createDataEngine().makeNewMetadataResult(
            MetadataSourceID.COLUMNS, new ArrayList<>(Arrays.asList(null, "public", "customers", "%")),
            null, null, false);
        while (columns.moveToNextRow())
        {
            System.out.println("Column of customers: " + columns.getData(3) + " " + columns.getData(5));
        }
        // close sends the end-of-session message and closes the socket; a second call would do
        // nothing.
        connection.close();
    }
}
