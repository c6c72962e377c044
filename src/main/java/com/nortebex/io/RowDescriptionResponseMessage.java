package com.nortebex.io;

import java.util.ArrayList;

/**
 * The columns of the rows a statement returns.
 */
public class RowDescriptionResponseMessage extends ResponseMessage
{
    /**
     * One column: its name, type oid and type modifier.
     */
    public static class Column
    {
        public final String m_name;
        public final int m_typeOid;
        public final int m_typmod;

        public Column(String name, int typeOid, int typmod)
        {
            m_name = name;
            m_typeOid = typeOid;
            m_typmod = typmod;
        }
    }

    private final ArrayList<Column> m_columns = new ArrayList<>();

    public RowDescriptionResponseMessage(byte[] body)
    {
        super(MessageType.RowDescription, body);
        for (int count = readInt16(); count > 0; count--)
        {
            String name = readString();
            readInt32(); // table oid
            readInt16(); // column number
            int typeOid = readInt32();
            readInt16(); // type length
            int typmod = readInt32();
            readInt16(); // format
            m_columns.add(new Column(name, typeOid, typmod));
        }
    }

    public ArrayList<Column> getRowDescription()
    {
        return m_columns;
    }
}
