package com.nortebex.dsi.core.impl;

import com.nortebex.dsi.core.interfaces.IEnvironment;
import com.nortebex.dsi.core.utilities.Variant;
import com.nortebex.support.ILogger;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.support.exceptions.ExceptionBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of a driver: its properties, its message source and the environments it creates.
 */
public abstract class DSIDriver
{
    /** The component id of the DSI framework's own messages. */
    public static final int DSI_COMPONENT_ID = 1;

    /** Builds the DSI framework's own exceptions. */
    public static final ExceptionBuilder s_DSIMessages = new ExceptionBuilder(DSI_COMPONENT_ID);

    protected final DSIMessageSource m_msgSrc = new DSIMessageSource(true, true);

    private final Map<Integer, Variant> m_properties = new HashMap<>();

    protected DSIDriver()
    {
        m_msgSrc.registerMessages("com.nortebex.localization.messages", DSI_COMPONENT_ID, "DSI");
    }

    public abstract IEnvironment createEnvironment() throws ErrorException;

    public abstract ILogger getDriverLog();

    public void setProperty(int key, Variant value)
    {
        m_properties.put(key, value);
    }
}
