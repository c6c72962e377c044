/*
 * Holds a statement's attributes by attribute number and leaves creating its data engine to the
 * subclass.
 */
package com.nortebex.dsi.core.impl;

import com.nortebex.dsi.core.utilities.Variant;
import com.nortebex.dsi.dataengine.impl.DSIDataEngine;
import com.nortebex.dsi.exceptions.BadAttrValException;
import com.nortebex.support.exceptions.ErrorException;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of a statement: its attributes and the data engines it creates.
 */
public abstract class DSIStatement
{
    private final Map<Integer, Variant> m_properties = new HashMap<>();

    protected DSIStatement(Object connection)
    {
    }

    public abstract DSIDataEngine createDataEngine() throws ErrorException;

    public void setProperty(int attribute, Variant value) throws BadAttrValException, ErrorException
    {
        // A later value for the same attribute replaces the earlier one; a null Variant is stored
        // as given.
        m_properties.put(attribute, value);
    }
}
