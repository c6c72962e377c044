package com.nortebex.dataengine;

import com.nortebex.io.RowDescriptionResponseMessage.Column;

import java.util.ArrayList;
import java.util.List;

/**
 * What the driver knows of a statement's results.
 */
public final class VResultSet
{
    /** The one row-count column that describes a statement that returns no rows. */
    public static final ArrayList<Column> PSEUDO_ROWCOUNT_DESCRIPTION =
        new ArrayList<>(List.of(new Column("rowcount", 6, -1)));

    private VResultSet()
    {
    }
}
