/*
 * Builds GeneralExceptions stamped with one fixed component id and the general-error SQLSTATE
 * HY000, so the message key is later looked up in that component's bundle.
 */
package com.nortebex.support.exceptions;

/**
 * Makes the exceptions of one component.
 */
public class ExceptionBuilder
{
    private final int m_componentId;

    public ExceptionBuilder(int componentId)
    {
        m_componentId = componentId;
    }

    public GeneralException createGeneralException(String messageKey)
    {
        return new GeneralException(DiagState.DIAG_GENERAL_ERROR, m_componentId, messageKey, null);
    }

    public GeneralException createGeneralException(String messageKey, String parameter,
        ExceptionType type)
    {
        // The single parameter fills {0} in the bundle text.
        return new GeneralException(DiagState.DIAG_GENERAL_ERROR, m_componentId, messageKey,
            new String[] { parameter });
    }
}
