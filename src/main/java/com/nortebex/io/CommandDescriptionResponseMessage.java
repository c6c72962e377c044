package com.nortebex.io;

/**
 * The command tag of a statement, and the COPY statement the server would run in its place.
 */
public class CommandDescriptionResponseMessage extends ResponseMessage
{
    private final String m_tag;
    private final boolean m_hasCopyRewrite;
    private final String m_copyRewrite;

    public CommandDescriptionResponseMessage(byte[] body)
    {
        super(MessageType.CommandDescription, body);
        m_tag = readString();
        m_hasCopyRewrite = 0 != readByte();
        m_copyRewrite = readString();
    }

    public String getTag()
    {
        return m_tag;
    }

    public boolean hasCopyRewrite()
    {
        return m_hasCopyRewrite;
    }

    public String getCopyRewrite()
    {
        return m_copyRewrite;
    }
}
