package com.nortebex.dsi.core.impl;

import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads message texts from the resource bundle registered for each component, optionally behind
 * the vendor name and the component's prefix, as in "[Vendor][PREFIX] text".
 */
public class DSIMessageSource
{
    /** Bundle name and prefix by component id, shared by every source. */
    private static final Map<Integer, String[]> s_components = new ConcurrentHashMap<>();

    private final boolean m_showVendor;
    private final boolean m_showPrefix;
    private String m_vendorName = "";

    public DSIMessageSource(boolean showVendor, boolean showPrefix)
    {
        m_showVendor = showVendor;
        m_showPrefix = showPrefix;
    }

    /**
     * @throws java.util.MissingResourceException If the bundle cannot be found.
     */
    public void registerMessages(String bundleName, int componentId, String prefix)
    {
        ResourceBundle.getBundle(bundleName);
        s_components.put(componentId, new String[] { bundleName, prefix });
    }

    public void setVendorName(String vendorName)
    {
        m_vendorName = vendorName;
    }

    /**
     * The text for the key, or the key itself when the component has no bundle.
     */
    public String loadMessage(Locale locale, int componentId, String key)
    {
        String[] component = s_components.get(componentId);
        if (null == component)
        {
            return key;
        }
        return (m_showVendor ? "[" + m_vendorName + "]" : "")
            + (m_showPrefix ? "[" + component[1] + "]" : "")
            + (m_showVendor || m_showPrefix ? " " : "")
            + ResourceBundle.getBundle(component[0], locale).getString(key);
    }
}
