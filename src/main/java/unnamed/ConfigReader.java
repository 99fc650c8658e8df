/*
 * Walks delimited text line by line. nextLine moves to the start of the next line, readField
 * consumes one field and the delimiter after it, and readToken only peeks at the next field. pos
 * starts at -1, so nothing can be read before the first nextLine call. That call sets pos and
 * count to 0, and count then grows by one for each later line. The static getters let other code
 * in the package read count, text and pos.
 */
package unnamed;

public final class ConfigReader
{
    private String text;
    private char delimiter;
    private int pos;
    private int count;

    public ConfigReader(String text, char delimiter)
    {
        this.text = text;
        this.pos = -1;
        this.count = -1;
        this.delimiter = delimiter;
    }


    public ConfigReader(String text)
    {
        this(text, ';');
    }


    private boolean isLineBreak(int at)
    {
        if(at < text.length())
        {
            char c = text.charAt(at);
            return c == '\n' || c == '\r';
        }

        return false;
    }


    private boolean isLineBreakOrEnd(int at)
    {
        return at >= text.length() || isLineBreak(at);
    }

    private boolean isEnd(int at)
    {
        return at >= text.length();
    }

    public final String readToken()
    {
        if(hasToken())
        {
            int start = pos;
            int at = pos;

            // Stops at the delimiter, a line break or the end; for "a;b" at pos 0 the token is
            // "a".
            while(!isLineBreakOrEnd(at) && text.charAt(at) != delimiter)
            {
                at++;
            }

            return text.substring(start, at);
        }
        
        return null;
    }


    public final String readField()
    {
        String field = readToken();

        if(field != null)
        {
            // Moves past the field and then past one delimiter if present, so ";;" yields an empty
            // field "" between the two delimiters.
            pos += field.length();

            if(pos < text.length() && text.charAt(pos) == delimiter)
            {
                pos++;
            }

            return field;
        }

        // Reached when pos is at a line break, at the end of the text, or before the first
        // nextLine.
        throw new ParseError(this, "Expected a token");
    }


    public final boolean hasToken()
    {
        boolean at = pos >= 0 && pos < text.length() && !isEnd(pos);

        return at && !isLineBreakOrEnd(pos);
    }


    // the first call only positions the reader at the start of the text
    public final boolean nextLine()
    {
        if(pos == -1)
        {
            pos++;
            count = 0;
            return true;
        }

        // Skips any fields of the current line that were not read.
        while(hasToken())
        {
            readField();
        }

        if(isEnd(pos))
        {
            return false;
        }

        if(isLineBreakOrEnd(pos))
        {
            // Consumes a whole run of \r and \n characters, so "\r\n" and blank lines count as one
            // step of count.
            while(isLineBreak(pos))
            {
                pos++;
            }

            count++;
            return true;
        }

        throw new IllegalStateException("No tokens, but neither end of line or end of file!");
    }


    static  int getCount(ConfigReader x0)
    {
        return x0.count;
    }

    static String getText(ConfigReader x0)
    {
        return x0.text;
    }

    static int getPosition(ConfigReader x0)
    {
        return x0.pos;
    }
}
