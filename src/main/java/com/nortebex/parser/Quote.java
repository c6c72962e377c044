package com.nortebex.parser;

/**
 * The quote around a token: 1 none, 2 ', 4 E', 8 U&', 16 $tag$, 32 ". toString() gives the
 * opening quote text.
 */
public class Quote
{
    public int type;
    public String tag = "";

    @Override
    public String toString()
    {
        switch (type)
        {
        case 2:
            return "'";
        case 4:
            return "E'";
        case 8:
            return "U&'";
        case 16:
            return "$" + tag + "$";
        case 32:
            return "\"";
        default:
            return "";
        }
    }
}
