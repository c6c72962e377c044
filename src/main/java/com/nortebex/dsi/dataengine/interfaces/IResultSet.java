package com.nortebex.dsi.dataengine.interfaces;

import java.util.List;

/**
 * Rows under named columns, read one row at a time.
 */
public interface IResultSet
{
    List<String> getColumnNames();

    /**
     * Moves to the next row; false when there is none.
     */
    boolean moveToNextRow();

    /**
     * The value of the current row's column (0-based).
     */
    Object getData(int column);
}
