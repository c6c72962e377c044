package com.nortebex.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A message to the server: its type byte (none for the startup message) and a body built in order.
 */
public class RequestMessage
{
    private final char m_type;
    private final ByteArrayOutputStream m_body = new ByteArrayOutputStream();

    /**
     * @param type The type byte, or 0 for the untyped startup message.
     */
    public RequestMessage(char type)
    {
        m_type = type;
    }

    public RequestMessage addByte(int value)
    {
        m_body.write(value);
        return this;
    }

    public RequestMessage addInt16(int value)
    {
        return addByte(value >> 8).addByte(value);
    }

    public RequestMessage addInt32(int value)
    {
        return addInt16(value >> 16).addInt16(value);
    }

    public RequestMessage addBytes(byte[] value, int length)
    {
        m_body.write(value, 0, length);
        return this;
    }

    /**
     * Adds the text as a zero-terminated UTF-8 string.
     */
    public RequestMessage addString(String value)
    {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        return addBytes(bytes, bytes.length).addByte(0);
    }

    void writeTo(DataOutputStream out) throws IOException
    {
        if (0 != m_type)
        {
            out.writeByte(m_type);
        }
        out.writeInt(m_body.size() + 4);
        m_body.writeTo(out);
    }
}
