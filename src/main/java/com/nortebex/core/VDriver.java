package com.nortebex.core;

import com.nortebex.dsi.core.impl.DSIDriver;
import com.nortebex.dsi.core.impl.DSILogger;
import com.nortebex.dsi.core.impl.DSIMessageSource;
import com.nortebex.dsi.core.interfaces.IEnvironment;
import com.nortebex.dsi.core.utilities.Variant;
import com.nortebex.dsi.exceptions.IncorrectTypeException;
import com.nortebex.dsi.exceptions.NumericOverflowException;
import com.nortebex.support.ILogger;
import com.nortebex.support.LogLevel;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.support.exceptions.ExceptionBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.MissingResourceException;
import java.util.Properties;

/**
 * The Vertica driver implementation.
 *
 */
public class VDriver extends DSIDriver
{

    private static final String LOG_NAME = "Vertica_driver.log"; //$NON-NLS-1$

    /**
     * Load the properties file.
     */
    private static final Properties s_buildProps;

    /** The component ID used for Vertica exception classes */
    public static final int V_COMPONENT_ID = 101;

    /** Default log level to use until a log level has been specified. */
    protected static final LogLevel DRIVER_LOG_LEVEL = LogLevel.OFF;

    private DSILogger m_log;

    /** The message source object used to properly generate error-messages */
    public static final DSIMessageSource s_msgSrc 
                = new DSIMessageSource (true, true);

    public static ExceptionBuilder s_vExceptionBuilder = 
                new ExceptionBuilder(V_COMPONENT_ID);
    
    /**
     * Static initialisers run in textual order, so this block must stay above SERVER_PRODUCT_NAME,
     * DRIVER_FILENAME and DRIVER_VERSION, which read s_buildProps. Any failure here ends in a
     * RuntimeException, so the class cannot be loaded.
     */
    static 
    {
        boolean foundError = false;
        Properties props = new Properties();
        // The resource is resolved relative to this class's package, so driver.properties has to
        // sit next to VDriver in the jar.
        InputStream is = VDriver.class.getResourceAsStream("driver.properties");
        
        try
        {
            if (is != null)
            {
                props.load(is);
            }
            else
            {
                // must have jar compiled incorrectly
                foundError = true;
            }
            
            
            // Registration is inside the try so that a missing message bundle, reported as
            // MissingResourceException, is caught below rather than escaping the initialiser
            // unlogged.
            s_msgSrc.registerMessages("com.nortebex.localization.messages", 
                            V_COMPONENT_ID, "VJDBC");
            s_msgSrc.setVendorName("Vertica");
        }
        catch (MissingResourceException e)
        {
            // Print out the message, something went wrong with the message file
            System.err.println(e.getLocalizedMessage());
            foundError = true;
        }
        catch (IOException e)
        {
            System.err.println(e.getLocalizedMessage());
            foundError = true;
        }
        finally
        {
            // The properties are assigned even if loading failed, so the
            // static fields below are always set.
            s_buildProps = props;
            // A failure while closing the stream is also treated as fatal, the same as a failed
            // load.
            try
            {
                if (is != null)
                {
                    is.close();
                }
            }
            catch (IOException e)
            {
                System.err.println(e.getLocalizedMessage());
                foundError = true;
            }
            
            // This is checked after s_buildProps is assigned and the stream is closed, so every
            // failure path releases the stream before class loading aborts.
            if (foundError)
            {
                throw new RuntimeException("Error loading driver properties.");
            }
        }
    }

    /** Product Name for the driver. */
    public static final String SERVER_PRODUCT_NAME = s_buildProps.getProperty("server.product.name");

    /** Driver file name. */
    public static final String DRIVER_FILENAME = s_buildProps.getProperty("driver.filename");
    
    /** Driver Version Information. */
    public static final String DRIVER_VERSION = s_buildProps.getProperty("driver.version");

    /**
     * Basic constructor.
     */
    public VDriver() throws ErrorException
    {
        // Register the JDBC driver error messages
        m_msgSrc.registerMessages("com.nortebex.localization.messages", 
                                   V_COMPONENT_ID, "VJDBC");

        m_msgSrc.setVendorName("Vertica");

        // Runs after the instance message source is registered. DRIVER_FILENAME and DRIVER_VERSION
        // are null when driver.properties lacks their keys.
        setDefaultProperties();
    }

    /****************************************
     * UTILITY METHODS
     ****************************************/

    /**
     * Create a VEnvironment object using this driver as its parent.
     */
    @Override
    public IEnvironment createEnvironment() throws ErrorException
    {
        return new VEnvironment(this);
    }

    @Override
    public ILogger getDriverLog()
    {
        // The logger is created on the first call and the same instance is returned on every later
        // call.
        if(m_log == null)
        {
            m_log = new DSILogger(LOG_NAME);
        }

        return m_log;
    }

    /**
     * Set the defaults for driver environment.
     */
    private void setDefaultProperties() throws ErrorException
    {
        try
        {
            // Each type code is paired with one Java type throughout: 5 with short, 3 with long, 0
            // with String, 2 with char. A mismatched code and value pair surfaces as one of the
            // exceptions caught below.
            setProperty(1001, new Variant(5, (short) 0));
            setProperty(17, new Variant(3, 0L));
            setProperty(21, new Variant(3, 0L));
            setProperty(1000, new Variant(5, (short) 0));
            setProperty(1, new Variant(3, 0L));
            setProperty(2, new Variant(3, 0L));
            setProperty(3, new Variant(0, DRIVER_FILENAME));
            setProperty(5, new Variant(0, DRIVER_VERSION));
            setProperty(6, new Variant(2, '\0'));
            setProperty(11, new Variant(3, 1L));
            setProperty(13, new Variant(3, 1L));
            setProperty(4, new Variant(0, "3.52")); //$NON-NLS-1$
            setProperty(16, new Variant(0, "1995")); //$NON-NLS-1$
            setProperty(12, new Variant(5, (short) 1));
            setProperty(22, new Variant(3, 0L));
            setProperty(1005, new Variant(5, (short) 0));
            setProperty(1004, new Variant(5, (short) 0));
            setProperty(1003, new Variant(5, (short) 0));
            setProperty(1002, new Variant(5, (short) 1));
        }
        catch (IncorrectTypeException itExcep)
        {
            // With assertions disabled, a failure is ignored, and properties set after the failing
            // call stay unset.
            assert (false) : itExcep.getMessage();
        }
        catch (NumericOverflowException noExcep)
        {
            assert (false) : noExcep.getMessage();
        }
    }

}
