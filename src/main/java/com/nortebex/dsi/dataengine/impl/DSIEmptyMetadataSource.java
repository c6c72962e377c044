package com.nortebex.dsi.dataengine.impl;

import com.nortebex.support.ILogger;
import com.nortebex.support.LogUtilities;

import java.util.Collections;

/**
 * A metadata source with no columns and no rows.
 */
public class DSIEmptyMetadataSource extends DSIMetadataResult
{
    public DSIEmptyMetadataSource(ILogger log)
    {
        super(Collections.emptyList(), Collections.emptyList());
        LogUtilities.logFunctionEntrance(log);
    }
}
