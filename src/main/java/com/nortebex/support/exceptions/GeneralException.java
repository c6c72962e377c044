package com.nortebex.support.exceptions;

/**
 * An error with no more particular kind.
 */
public class GeneralException extends ErrorException
{
    private static final long serialVersionUID = 1L;

    public GeneralException(DiagState state, int componentId, String messageKey, String[] parameters)
    {
        super(state, componentId, messageKey, parameters);
    }
}
