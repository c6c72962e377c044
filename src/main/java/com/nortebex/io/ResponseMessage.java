package com.nortebex.io;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A message from the server: its type and a body read in order.
 */
public class ResponseMessage
{
    private final MessageType m_type;
    private final ByteBuffer m_body;

    public ResponseMessage(MessageType type, byte[] body)
    {
        m_type = type;
        m_body = ByteBuffer.wrap(body);
    }

    public MessageType getType()
    {
        return m_type;
    }

    public int readByte()
    {
        return m_body.get();
    }

    public int readInt16()
    {
        return m_body.getShort();
    }

    public int readInt32()
    {
        return m_body.getInt();
    }

    /**
     * The next length bytes, or null for the length -1 that stands for NULL.
     */
    public byte[] readBytes(int length)
    {
        if (length < 0)
        {
            return null;
        }
        byte[] value = new byte[length];
        m_body.get(value);
        return value;
    }

    /**
     * The next zero-terminated UTF-8 string.
     */
    public String readString()
    {
        int start = m_body.position();
        while (0 != m_body.get())
        {
        }
        return new String(m_body.array(), start, m_body.position() - start - 1,
            StandardCharsets.UTF_8);
    }

    public byte[] readRemainingBytes()
    {
        return readBytes(m_body.remaining());
    }
}
