package com.nortebex.io;

/**
 * The messages a server sends, by their type byte.
 */
public enum MessageType
{
    Authentication('R'),
    ParameterStatus('S'),
    BackendKeyData('K'),
    ReadyForQuery('Z'),
    ParseComplete('1'),
    BindComplete('2'),
    CloseComplete('3'),
    ParameterDescription('t'),
    RowDescription('T'),
    NoData('n'),
    CommandDescription('m'),
    DataRow('D'),
    CommandComplete('C'),
    CopyInResponse('G'),
    EmptyQueryResponse('I'),
    Error('E'),
    Notice('N');

    private final char m_code;

    MessageType(char code)
    {
        m_code = code;
    }

    /**
     * The type with the given type byte, or null when there is none.
     */
    public static MessageType fromCode(int code)
    {
        for (MessageType type : values())
        {
            if (type.m_code == code)
            {
                return type;
            }
        }
        return null;
    }
}
