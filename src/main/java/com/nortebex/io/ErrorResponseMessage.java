package com.nortebex.io;

import com.nortebex.core.VDriver;
import com.nortebex.localization.VMessageKey;
import com.nortebex.support.exceptions.ErrorException;

import java.util.HashMap;
import java.util.Map;

/**
 * An error the server reports: its fields by their code (S severity, C SQLSTATE, M message).
 */
public class ErrorResponseMessage extends ResponseMessage
{
    /**
     * The fields of a server error.
     */
    public static class ErrorData
    {
        private final Map<Character, String> m_fields = new HashMap<>();

        /**
         * The error as an exception with the server's SQLSTATE and message.
         */
        public ErrorException buildException()
        {
            return new ErrorException(m_fields.getOrDefault('C', "HY000"), VDriver.V_COMPONENT_ID,
                VMessageKey.ERROR_SERVER.toString(),
                new String[] { m_fields.get('S'), m_fields.get('M') });
        }
    }

    private final ErrorData m_errorData = new ErrorData();

    public ErrorResponseMessage(MessageType type, byte[] body)
    {
        super(type, body);
        for (int code = readByte(); 0 != code; code = readByte())
        {
            m_errorData.m_fields.put((char) code, readString());
        }
    }

    public ErrorData getErrorData()
    {
        return m_errorData;
    }
}
