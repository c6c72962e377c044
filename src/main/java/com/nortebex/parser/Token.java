/*
 * Holds one lexical unit produced by Tokenizer: its inner text, the quote kind that wrapped it and
 * the whitespace that followed it. toString rebuilds the quoted form, and equality and hashing
 * compare that form case-insensitively without the delimiter. The static constants are unquoted
 * keywords and symbols that callers match tokens against or splice into rewritten SQL.
 */
package com.nortebex.parser;

public class Token
{
  private String m_delim;
  private String m_tokenText;
  private Quote m_wrappingQuotes;
  public static final Token SEMICOLON;
  public static final Token PARAMETER_MARKER;
  public static final Token ESCAPE_SEQ_BEGIN;
  public static final Token ESCAPE_SEQ_END;
  public static final Token ESCAPE_SEQ_REPLACEMENT;
  public static final Token ESCAPE_FN;
  public static final Token LIKE_ESCAPE_KEYWORD;
  public static final Token COPY;
  public static final Token FROM;
  public static final Token LOCAL;
  public static final Token STDIN;
  public static final Token RETURNREJECTED;
  public static final Token NO;
  public static final Token COMMIT;
  public static final Token CONVERT;
  public static final Token DATE_CAST;
  public static final Token TIME_CAST;
  public static final Token TIMESTAMP_CAST;
  public static final Token ESCAPE_DATE;
  public static final Token ESCAPE_TIME;
  public static final Token ESCAPE_TIMESTAMP;
  public static final Token REJECTED;
  public static final Token EXCEPTIONS;

  public Token(String tokenText, Quote wrappingQuotes, String delim)
  {
    this.m_wrappingQuotes = wrappingQuotes;
    this.m_delim = delim;
    this.m_tokenText = tokenText;
  }

  /**
   * Quote kinds follow Tokenizer: 1 unquoted, 2 ', 4 E', 8 U&', 16 dollar, 32 double quote. Kinds
   * 1, 16 and 32 close with the same text they open with, while the three apostrophe kinds all
   * close with a single '.
   */
  public String toString()
  {
    String closingQuote;
    switch (this.m_wrappingQuotes.type) {
    case 1:
    case 16:
    case 32:
      closingQuote = this.m_wrappingQuotes.toString();
      break;
    case 2:
    case 4:
    case 8:
      closingQuote = "'";
      break;
    default:
      closingQuote = "";
      break;
    }

    return this.m_wrappingQuotes + this.m_tokenText + closingQuote;
  }

  public String toStringWithDelimiter() {
    return toString() + this.m_delim;
  }

  /**
   * Because the rendered text is compared, a quoted word never equals the unquoted keyword with
   * the same letters, and the delimiter plays no part.
   */
  public boolean equals(Object other)
  {
    if (!(other instanceof Token)) return false;
    Token token = (Token)other;
    return toString().equalsIgnoreCase(token.toString());
  }

  public int hashCode()
  {
    // Lowercased so that it stays consistent with the case-insensitive equals.
    return toString().toLowerCase().hashCode();
  }

  static
  {
    // A single unquoted Quote instance is shared by every constant.
    Quote noQuote = new Quote();
    noQuote.type = 1;

    SEMICOLON = new Token(";", noQuote, "");
    PARAMETER_MARKER = new Token("?", noQuote, "");

    ESCAPE_SEQ_BEGIN = new Token("{", noQuote, "");
    ESCAPE_SEQ_END = new Token("}", noQuote, "");
    ESCAPE_SEQ_REPLACEMENT = new Token(" ", noQuote, "");

    LIKE_ESCAPE_KEYWORD = new Token("escape", noQuote, "");

    COPY = new Token("copy", noQuote, "");
    FROM = new Token("from", noQuote, "");
    // LOCAL and RETURNREJECTED carry a trailing space because VerticaCopyStream splices them in
    // with toStringWithDelimiter ahead of the next token.
    LOCAL = new Token("local", noQuote, " ");
    STDIN = new Token("stdin", noQuote, "");
    RETURNREJECTED = new Token("returnrejected", noQuote, " ");
    NO = new Token("no", noQuote, "");
    COMMIT = new Token("commit", noQuote, "");
    CONVERT = new Token("convert", noQuote, "");

    ESCAPE_FN = new Token("fn", noQuote, "");
    DATE_CAST = new Token("::date", noQuote, " ");
    TIME_CAST = new Token("::time", noQuote, " ");
    TIMESTAMP_CAST = new Token("::timestamp", noQuote, " ");
    ESCAPE_DATE = new Token("d", noQuote, "");
    ESCAPE_TIME = new Token("t", noQuote, "");
    ESCAPE_TIMESTAMP = new Token("ts", noQuote, "");

    REJECTED = new Token("rejected", noQuote, "");
    EXCEPTIONS = new Token("exceptions", noQuote, "");
  }
}
