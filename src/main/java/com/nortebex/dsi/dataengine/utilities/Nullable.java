package com.nortebex.dsi.dataengine.utilities;

/**
 * Whether a column or parameter takes NULL.
 */
public enum Nullable
{
    NO_NULLS, NULLABLE
}
