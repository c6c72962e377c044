/*
 * Serves the given column names and rows through a forward-only cursor over the lists it was
 * handed.
 */
package com.nortebex.dsi.dataengine.impl;

import com.nortebex.dsi.dataengine.interfaces.IMetadataSource;

import java.util.List;

/**
 * Rows held in memory under named columns.
 */
public class DSIMetadataResult implements IMetadataSource
{
    private final List<String> m_columnNames;
    private final List<Object[]> m_rows;
    /**
     * Starts before the first row, so the first moveToNextRow reaches row 0; getData called before
     * then asks for index -1.
     */
    private int m_currentRow = -1;

    public DSIMetadataResult(List<String> columnNames, List<Object[]> rows)
    {
        m_columnNames = columnNames;
        m_rows = rows;
    }

    @Override
    public List<String> getColumnNames()
    {
        return m_columnNames;
    }

    @Override
    public boolean moveToNextRow()
    {
        return ++m_currentRow < m_rows.size();
    }

    @Override
    public Object getData(int column)
    {
        return m_rows.get(m_currentRow)[column];
    }
}
