/*
 * Turns driver errors, or a JDBC message key with parameters, into SQLExceptions whose text comes
 * from the driver's message source and whose SQLSTATE comes from the error; one shared instance
 * serves the key-based calls.
 */
package com.nortebex.exceptions;

import com.nortebex.core.VDriver;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.exceptions.DiagState;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.support.exceptions.ExceptionType;
import com.nortebex.support.exceptions.GeneralException;

import java.sql.SQLException;
import java.util.Locale;

/**
 * Turns the driver's errors into SQLExceptions with the bundle's text and the error's SQLSTATE.
 */
public class ExceptionConverter
{
    private static final ExceptionConverter s_instance = new ExceptionConverter();

    public static ExceptionConverter getInstance()
    {
        return s_instance;
    }

    public static SQLException toSQLException(ErrorException e, IWarningListener warningListener)
    {
        // The text is loaded in the JVM's default locale, and the original error stays attached as
        // the cause.
        return new SQLException(e.loadMessage(VDriver.s_msgSrc, Locale.getDefault()),
            e.getSqlState(), e);
    }

    public SQLException toSQLException(JDBCMessageKey key, IWarningListener warningListener,
        ExceptionType type, String... parameters)
    {
        return toSQLException(new GeneralException(DiagState.DIAG_GENERAL_ERROR,
            VDriver.V_COMPONENT_ID, key.name(), parameters), warningListener);
    }
}
