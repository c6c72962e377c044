package com.nortebex.dsi.exceptions;

import com.nortebex.dsi.core.impl.DSIDriver;
import com.nortebex.dsi.utilities.DSIMessageKey;
import com.nortebex.support.exceptions.DiagState;
import com.nortebex.support.exceptions.ErrorException;

/**
 * A value that does not fit the type it is given as.
 */
public class IncorrectTypeException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    public IncorrectTypeException(DSIMessageKey key, String... parameters)
    {
        super(DiagState.DIAG_GENERAL_ERROR, DSIDriver.DSI_COMPONENT_ID, key.name(), parameters);
    }
}
