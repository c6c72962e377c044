package com.nortebex.dsi.dataengine.interfaces;

/**
 * The catalog rows that a metadata result is built from.
 */
public interface IMetadataSource extends IResultSet
{
}
