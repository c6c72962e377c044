/*
 * Reports a number outside its type's range as a general error from the DSI component; Variant
 * raises it with the offending value as the only parameter.
 */
package com.nortebex.dsi.exceptions;

import com.nortebex.dsi.core.impl.DSIDriver;
import com.nortebex.dsi.utilities.DSIMessageKey;
import com.nortebex.support.exceptions.DiagState;
import com.nortebex.support.exceptions.ErrorException;

/**
 * A number outside the range of its type.
 */
public class NumericOverflowException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    public NumericOverflowException(DSIMessageKey key, String... parameters)
    {
        super(DiagState.DIAG_GENERAL_ERROR, DSIDriver.DSI_COMPONENT_ID, key.name(), parameters);
    }
}
