package com.nortebex.dsi.exceptions;

import com.nortebex.support.exceptions.DiagState;

/**
 * The kinds of parsing error and the diagnostic state of each.
 */
public enum ParsingErrorID
{
    SYNTAX_ERR_OR_ACCESS_VIOLATION(DiagState.DIAG_SYNTAX_ERR_OR_ACCESS_VIOLATION);

    private final DiagState m_state;

    ParsingErrorID(DiagState state)
    {
        m_state = state;
    }

    public DiagState getDiagState()
    {
        return m_state;
    }
}
