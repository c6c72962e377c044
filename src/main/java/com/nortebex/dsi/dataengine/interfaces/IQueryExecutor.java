package com.nortebex.dsi.dataengine.interfaces;

/**
 * What a data engine makes when it prepares a statement.
 */
public interface IQueryExecutor
{
}
