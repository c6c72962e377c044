/*
 * Checks the parser layer on fixed SQL strings. The tokens helper drives a Tokenizer to its end
 * and records each token with its trailing delimiter. The tests cover quoting, comments and
 * special characters, an unclosed quote that must raise ErrorException with an exact message, and
 * ParsedQuery.parse rewriting JDBC escape clauses.
 */
package com.nortebex;

import static org.junit.jupiter.api.Assertions.*;

import com.nortebex.core.VDriver;
import com.nortebex.parser.ParsedQuery;
import com.nortebex.parser.Token;
import com.nortebex.parser.Tokenizer;
import com.nortebex.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ParserTest
{
    /**
     * Records toStringWithDelimiter for every token, so each entry also carries the whitespace or
     * comment that followed it, as in "select " with its trailing space.
     */
    private static List<String> tokens(String sql, boolean standardStrings) throws ErrorException
    {
        List<String> tokens = new ArrayList<>();
        Tokenizer tokenizer = new Tokenizer(sql, standardStrings);
        while (tokenizer.hasNext())
        {
            tokens.add(tokenizer.next().toStringWithDelimiter());
        }
        return tokens;
    }

    @Test
    void tokenizerKeepsQuotesCommentsAndSpecialCharacters() throws ErrorException
    {
        // Dollar-quoted text between matching $t$ tags stays one token even with a nested $u$ and
        // a semicolon inside. A doubled quote stays inside its quoted identifier.
        assertEquals(List.of("select ", "'it''s' ", "E'a\\'b' ", "U&'x' ", "$t$ $u$ ; $t$ ",
            "\"Col\"\"1\"", ",", "f", "(", "?", ")", "/* c */ ", "from ", "t", ";"),
            tokens("select 'it''s' E'a\\'b' U&'x' $t$ $u$ ; $t$ \"Col\"\"1\",f(?)/* c */ from t;",
                true));
        // With standardStrings false, a backslash escapes the quote, so 'a\'b' is one token rather
        // than ending after 'a\'.
        assertEquals(List.of("'a\\'b'"), tokens("'a\\'b'", false));
        assertEquals(List.of("select ", "$1 ", "-- c\n", "from ", "t"),
            tokens("select $1 -- c\nfrom t", true));
        assertEquals(Token.COPY, new Tokenizer("COPY", true).next());
    }

    @Test
    void unclosedQuoteIsAnError() throws ErrorException
    {
        new VDriver(); // registers the driver's message texts
        ErrorException e = assertThrows(ErrorException.class, () -> tokens("select 'abc", true));
        assertEquals("Unclosed quote in statement: select 'abc", e.getMessage());
    }

    @Test
    void parsedQueryTranslatesEscapes() throws ErrorException
    {
        ParsedQuery query = new ParsedQuery("select {d '2020-01-02'}, {t '10:00:00'}, "
            + "{ts '2020-01-02 10:00:00'}, {fn ucase(name)} from t where a like 'x!%' "
            + "{escape '!'} and b = '{d ''no''}' and c = {oj x}", true);
        query.parse();
        // Each translated escape gains a space before the following comma. The escape inside the
        // quoted '{d ''no''}' and the unknown {oj x} are left as written.
        assertEquals("select '2020-01-02'::date , '10:00:00'::time , '2020-01-02 10:00:00'::timestamp"
            + " , ucase(name) from t where a like 'x!%' escape '!' and b = '{d ''no''}' and c = {oj x}",
            query.toString());
    }
}
