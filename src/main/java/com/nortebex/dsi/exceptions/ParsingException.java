package com.nortebex.dsi.exceptions;

import com.nortebex.support.exceptions.ErrorException;

/**
 * A statement that cannot be parsed or prepared.
 */
public class ParsingException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    public ParsingException(ParsingErrorID id, int componentId, String messageKey)
    {
        super(id.getDiagState(), componentId, messageKey, null);
    }
}
