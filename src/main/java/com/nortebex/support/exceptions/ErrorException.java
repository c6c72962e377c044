package com.nortebex.support.exceptions;

import com.nortebex.dsi.core.impl.DSIMessageSource;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * A checked error that names its message by component and key; the text is read from the message
 * bundle registered for the component, with the parameters filled in.
 */
public class ErrorException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final String m_sqlState;
    private final int m_componentId;
    private final String m_messageKey;
    private final String[] m_parameters;

    public ErrorException(DiagState state, int componentId, String messageKey, String[] parameters)
    {
        this(state.getSqlState(), componentId, messageKey, parameters);
    }

    /**
     * For an error whose SQLSTATE the server gave.
     */
    public ErrorException(String sqlState, int componentId, String messageKey, String[] parameters)
    {
        super(messageKey);
        m_sqlState = sqlState;
        m_componentId = componentId;
        m_messageKey = messageKey;
        m_parameters = (null == parameters) ? new String[0] : parameters;
    }

    public String getSqlState()
    {
        return m_sqlState;
    }

    /**
     * The text of the message in the given source, with the parameters filled in.
     */
    public String loadMessage(DSIMessageSource source, Locale locale)
    {
        return MessageFormat.format(source.loadMessage(locale, m_componentId, m_messageKey),
            (Object[]) m_parameters);
    }

    @Override
    public String getMessage()
    {
        return loadMessage(new DSIMessageSource(false, false), Locale.getDefault());
    }
}
