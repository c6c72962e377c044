package com.nortebex.parser;

import com.nortebex.support.exceptions.ErrorException;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Statement text as it is sent to the server: the JDBC escapes {d 'x'}, {t 'x'} and {ts 'x'}
 * become 'x'::date, 'x'::time and 'x'::timestamp, {fn f(...)} becomes f(...) and {escape 'c'}
 * becomes escape 'c'; all other text stays as it is.
 */
public class ParsedQuery
{
    private final String m_statementText;
    private final boolean m_useStandardStrings;
    private String m_parsedText;

    public ParsedQuery(String statementText, boolean useStandardStrings)
    {
        m_statementText = statementText;
        m_useStandardStrings = useStandardStrings;
        m_parsedText = statementText;
    }

    /**
     * @throws ErrorException If a quote is not closed.
     */
    public void parse() throws ErrorException
    {
        Tokenizer tokenizer = new Tokenizer(m_statementText, m_useStandardStrings);
        StringBuilder text = new StringBuilder(m_statementText.length());
        // What replaces the closing brace of each open escape; ESCAPE_SEQ_END keeps the brace.
        Deque<Token> closers = new ArrayDeque<Token>();
        while (tokenizer.hasNext())
        {
            Token token = tokenizer.next();
            if (token.equals(Token.ESCAPE_SEQ_BEGIN))
            {
                Token keyword = tokenizer.peek();
                Token closer = Token.ESCAPE_DATE.equals(keyword) ? Token.DATE_CAST
                    : Token.ESCAPE_TIME.equals(keyword) ? Token.TIME_CAST
                    : Token.ESCAPE_TIMESTAMP.equals(keyword) ? Token.TIMESTAMP_CAST
                    : Token.ESCAPE_FN.equals(keyword) || Token.LIKE_ESCAPE_KEYWORD.equals(keyword)
                    ? Token.ESCAPE_SEQ_REPLACEMENT : Token.ESCAPE_SEQ_END;
                closers.push(closer);
                if (closer == Token.ESCAPE_SEQ_END)
                {
                    text.append(token.toStringWithDelimiter());
                }
                else if (!Token.LIKE_ESCAPE_KEYWORD.equals(keyword))
                {
                    tokenizer.next();
                }
            }
            else if (token.equals(Token.ESCAPE_SEQ_END) && !closers.isEmpty()
                && closers.peek() != Token.ESCAPE_SEQ_END)
            {
                text.append(closers.pop().toStringWithDelimiter());
            }
            else
            {
                if (token.equals(Token.ESCAPE_SEQ_END) && !closers.isEmpty())
                {
                    closers.pop();
                }
                text.append(token.toStringWithDelimiter());
            }
        }
        m_parsedText = text.toString();
    }

    @Override
    public String toString()
    {
        return m_parsedText;
    }
}
