/*
 * Extends ParameterMetadata with the server's type oid for the parameter, passing every other
 * argument unchanged to the superclass constructor.
 */
package com.nortebex.dataengine;

import com.nortebex.dsi.dataengine.utilities.Nullable;
import com.nortebex.dsi.dataengine.utilities.ParameterMetadata;
import com.nortebex.dsi.dataengine.utilities.ParameterType;
import com.nortebex.dsi.dataengine.utilities.TypeMetadata;

/**
 * Parameter metadata with the server's type oid of the parameter.
 */
public class VParameterMetadata extends ParameterMetadata
{
    /**
     * Set once in the constructor and never changed.
     */
    private final int m_typeOid;

    public VParameterMetadata(int parameterNumber, ParameterType parameterType,
        TypeMetadata typeMetadata, long columnLength, String typeName, boolean typesAreKnown,
        Nullable nullable, int typeOid)
    {
        super(parameterNumber, parameterType, typeMetadata, columnLength, typeName, typesAreKnown,
            nullable);
        m_typeOid = typeOid;
    }
}
