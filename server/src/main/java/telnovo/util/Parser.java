/*
 * Walks an array of text lines with one cursor, searching forward for lines that match regular
 * expressions and exposing the capture groups of the last match as tokens. A search moves the
 * cursor to the first matching line, or puts it back where it started when nothing matches.
 * currentLineMatches fills the shared tokens array, which getToken, getInt, getDouble and getDate
 * read by index or in sequence through tokenPos. Calls depend on order: tokens hold only the
 * groups of the most recent match.
 */
package telnovo.util;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import telnovo.web.ToInterfaceException;

public class Parser
{
    private String[] linhas;

    /**
     * l is the current line index, from 0 up to linhas.length (end of input); tokenPos is the next
     * index the no-argument getToken reads.
     */
    private int l         = 0,
	   tokenPos;
    private String[] tokens;
    private String regex;

    public Parser(String[] ll)
    {
        linhas = ll;
    }

    public Parser(String conteudo)
    {
        // Splits on \n only, so a \r before each newline stays at the end of its line and is seen
        // by the patterns.
        this(conteudo.split("\n"));
    }

    /**
     * Each pattern is tried in turn on each line, and the first one that matches wins; the cursor
     * stays on the matching line, so calling again without nl() finds that same line.
     */
    public boolean findLine(String... regex)
    {
        tokens = null;
        tokenPos = 0;
        int lAnterior = l;

        while (l < linhas.length)
        {
            for (int j = 0; j < regex.length; j++)
            {
                if (currentLineMatches(regex[j]))
                {
                    this.regex = regex[j];
                    return true;
                }
            }

            l++;
        }

        // A miss leaves the position unchanged, and tokens stay cleared.
        l = lAnterior;
        return false;
    }

    /**
     * Stops at the first line matching regex1, but regex0 is tested first, so a line matching both
     * counts as found.
     */
    public boolean findLineBefore(String regex0, String regex1)
    {
        tokens = null;
        tokenPos = 0;
        int lAnterior = l;

        while (l < linhas.length)
        {
            if (currentLineMatches(regex0)) return true;

            if (currentLineMatches(regex1)) break;

            l++;
        }

        l = lAnterior;
        return false;
    }

    public int getInt(int i)
    {
        String s = getToken(i);

        // A missing group gives 0, the same as a parsed zero.
        if (s == null) return 0;

        return Str.strToInt(s);
    }

    public double getDouble(int i)
    {
        String s = getToken(i);

        if (s == null) return 0d;

        return Str.strToDouble(s);
    }

    public String getToken(int i)
    {
        if ((tokens != null) && (tokens.length > i))
        {
            // Reading index i makes a later getToken() continue at i + 1.
            tokenPos = i + 1;
            return tokens[i];
        }

        else return null;
    }

    public Date getDate(int i, String format)
    {
        String s = getToken(i);

        // Any exception from the conversion becomes a null result.
        try
        {
            return Datetime.strToDateTime(s, format);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public String currentLine()
    {
        if (l < linhas.length)
        {
            return linhas[l];
        }

        return null;
    }

    public void findLineOrException(String regex, String msg)
    {
        if (!findLine(regex)) throw new ToInterfaceException(msg);
    }

    /**
     * At end of input it returns false and leaves the cursor where it is.
     */
    public boolean nl()
    {
        if (l < linhas.length)
        {
            l++;
            return true;
        }

        return false;
    }

    public boolean currentLineMatches(String regex)
    {
        String linha = currentLine();
        if (linha == null) return false;
        boolean encontrou;

        // If the line as written has no match, its lowercased form is tried, so a lowercase
        // pattern also matches uppercase text.
        Pattern regexPattern = Pattern.compile(regex);
        Matcher regexMatcher = regexPattern.matcher(linha);
        encontrou = regexMatcher.find();

        if (!encontrou)
        {
            regexMatcher = regexPattern.matcher(linha.toLowerCase());
            encontrou = regexMatcher.find();
        }

        if (encontrou)
        {
            // group(i + 1) skips group 0, the whole match; for example "(\d+)-(\d+)" on "a 12-34"
            // gives tokens {"12", "34"}.
            if (regex.indexOf('(') != -1)
            {
                tokens = new String[regexMatcher.groupCount()];
                tokenPos = 0;
                for (int i = 0; i < tokens.length; i++) tokens[i] = regexMatcher.group(i + 1);
            }

            else tokens = null;

            tokenPos = 0;
            return true;
        }

        else
        {
            return false;
        }
    }

    public void volta1linha()
    {
        l--;
    }

    /** Returns the line after the current one without moving the current position */
    public String nextLine()
    {
        if (l + 1 < linhas.length)
        {
            return linhas[l + 1];
        }

        return null;
    }

    @Override
    public String toString()
    {
        if (l < linhas.length)
        {
            return l + "/" + linhas.length + ": " + linhas[l];
        }

        else
        {
            return "EOF";
        }
    }

    /**
     * Returns the groups in order starting at tokenPos, then null after the last one.
     */
    public String getToken()
    {
        if ((tokens != null) && (tokens.length > tokenPos))
        {
            tokenPos++;
            return getToken(tokenPos - 1);
        }

        else return null;
    }
}
