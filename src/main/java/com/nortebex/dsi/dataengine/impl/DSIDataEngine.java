/*
 * Builds catalog metadata results for subclasses. makeNewMetadataResult pairs the caller's filters
 * with the id's filter tags and has the subclass supply the raw metadata source. It then copies
 * each source row that passes every filter into an in-memory DSIMetadataResult. toRegex turns one
 * filter into a regular expression over the whole value, either literal or with % and _ wildcards,
 * as the id's pattern bits say. Preparing statements and closing are left to subclasses.
 */
package com.nortebex.dsi.dataengine.impl;

import com.nortebex.dsi.core.impl.DSIStatement;
import com.nortebex.dsi.dataengine.interfaces.IMetadataSource;
import com.nortebex.dsi.dataengine.interfaces.IQueryExecutor;
import com.nortebex.dsi.dataengine.interfaces.IResultSet;
import com.nortebex.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.nortebex.dsi.dataengine.utilities.MetadataSourceID;
import com.nortebex.dsi.exceptions.ParsingException;
import com.nortebex.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Base of a data engine: prepares statements and builds catalog metadata results.
 */
public abstract class DSIDataEngine
{
    protected DSIDataEngine(DSIStatement statement)
    {
    }

    public abstract void close();

    public abstract void setDirectExecute();

    public abstract IQueryExecutor prepare(String statement) throws ParsingException, ErrorException;

    public abstract IQueryExecutor prepareBatch(List<String> statementList)
        throws ParsingException, ErrorException;

    protected abstract IMetadataSource makeNewMetadataSource(MetadataSourceID id,
        Map<MetadataSourceColumnTag, String> columnTags, String tableNameColTag,
        String tableSchemaTag, boolean tagsOnly) throws ErrorException;

    /**
     * The rows of the id's metadata source that pass the filters. The filters come in the order of
     * the id's filter tags; a null filter passes every row, and a pattern filter takes % and _
     * (with \ to escape them).
     */
    public IResultSet makeNewMetadataResult(MetadataSourceID id, ArrayList<String> filterPattern,
        String currentCatalogName, String defaultTableSchema, boolean tagsOnly)
        throws ErrorException
    {
        MetadataSourceColumnTag[] tags = id.getFilterTags();
        Map<MetadataSourceColumnTag, String> columnTags = new LinkedHashMap<>();
        // Only as many filters as both lists hold are used; extra filters or extra tags are
        // ignored, and null filters are still kept under their tag.
        for (int i = 0; i < tags.length && i < filterPattern.size(); i++)
        {
            columnTags.put(tags[i], filterPattern.get(i));
        }
        IMetadataSource source = makeNewMetadataSource(id, columnTags, currentCatalogName,
            defaultTableSchema, tagsOnly);

        List<String> columns = source.getColumnNames();
        // Filters are placed by column position, found from the tag's name, so a tag with no
        // matching column filters nothing.
        Pattern[] filters = new Pattern[columns.size()];
        for (int i = 0; i < tags.length && i < filterPattern.size(); i++)
        {
            int column = columns.indexOf(tags[i].name());
            if (null != filterPattern.get(i) && column >= 0)
            {
                filters[column] = toRegex(filterPattern.get(i), id.isPattern(i));
            }
        }

        List<Object[]> rows = new ArrayList<>();
        while (source.moveToNextRow())
        {
            Object[] row = new Object[columns.size()];
            boolean passes = true;
            for (int c = 0; c < row.length; c++)
            {
                row[c] = source.getData(c);
                // A row must pass every column's filter; a null value fails any non-null filter,
                // and matches() needs the whole text to fit.
                passes &= null == filters[c]
                    || (null != row[c] && filters[c].matcher(row[c].toString()).matches());
            }
            if (passes)
            {
                rows.add(row);
            }
        }
        return new DSIMetadataResult(columns, rows);
    }

    private static Pattern toRegex(String filter, boolean isPattern)
    {
        // A non-pattern filter is quoted, so % and _ in it match only themselves.
        if (!isPattern)
        {
            return Pattern.compile(Pattern.quote(filter));
        }
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < filter.length(); i++)
        {
            char c = filter.charAt(i);
            // A backslash quotes the next character; a trailing backslash has no next character
            // and falls to the else branch, where it matches a literal backslash.
            if ('\\' == c && i + 1 < filter.length())
            {
                regex.append(Pattern.quote(String.valueOf(filter.charAt(++i))));
            }
            else
            {
                // For example, A_% gives \QA\E..* which matches AB and ABC but not A.
                regex.append('%' == c ? ".*" : '_' == c ? "." : Pattern.quote(String.valueOf(c)));
            }
        }
        // DOTALL lets % and _ match line breaks too.
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }
}
