/*
 * Gives each diagnostic state the five-character SQLSTATE it reports; ErrorException stores that
 * string, and callers read it back through getSqlState.
 */
package com.nortebex.support.exceptions;

/**
 * Diagnostic states and the SQLSTATE each reports.
 */
public enum DiagState
{
    DIAG_GENERAL_ERROR("HY000"),
    DIAG_SYNTAX_ERR_OR_ACCESS_VIOLATION("42000"),
    DIAG_COMM_LINK_FAILURE("08S01"),
    DIAG_INVALID_AUTH_SPEC("28000");

    private final String m_sqlState;

    DiagState(String sqlState)
    {
        m_sqlState = sqlState;
    }

    public String getSqlState()
    {
        return m_sqlState;
    }
}
