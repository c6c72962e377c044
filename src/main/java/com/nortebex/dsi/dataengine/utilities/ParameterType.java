package com.nortebex.dsi.dataengine.utilities;

/**
 * The direction of a statement parameter.
 */
public enum ParameterType
{
    INPUT
}
