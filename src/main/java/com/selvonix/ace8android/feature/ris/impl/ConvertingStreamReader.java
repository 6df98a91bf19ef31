/*
 * A Reader that decodes bytes in a source charset, or the platform default when none is given.
 * Each decoded chunk is then encoded and decoded again through the target charset before it is
 * handed out. That round trip can change the number of chars, so any chars beyond the request are
 * held in leftOver. They are returned first on the next read, so callers see one continuous
 * stream.
 */
package com.selvonix.ace8android.feature.ris.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

public class ConvertingStreamReader extends Reader {

    private final Charset fromCharset;
    private final Charset toCharset;
    private Reader reader;
    /**
     * Chars already converted but not yet delivered; null when none are pending.
     */
    private char [] leftOver;

    public ConvertingStreamReader(InputStream is, Charset toCharset)
    {
        this(is, toCharset, null);
    }

    public ConvertingStreamReader(InputStream is, Charset toCharset, Charset fromCharset)
    {
        this.fromCharset = fromCharset;
        this.toCharset = toCharset;
        if(fromCharset != null)
		{
			this.reader = new InputStreamReader(is, fromCharset);
		}
		else
		{
			this.reader = new InputStreamReader(is);
		}
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        if(off < 0 || len < 0 || (off + len) > cbuf.length)
            throw new IndexOutOfBoundsException();

        int leftovers = 0;
        if(leftOver != null)
        {
            // The pending chars alone fill the request: hand out len of them and keep the rest,
            // e.g. 5 pending with len 3 returns 3 and leaves 2 pending.
            if(len < leftOver.length)
            {
                System.arraycopy(leftOver, 0, cbuf, off, len);
                int newLeftOverSize = leftOver.length - len;
                char [] leftOverCopy = new char[newLeftOverSize];
                System.arraycopy(leftOver, len, leftOverCopy, 0, newLeftOverSize);
                leftOver = leftOverCopy;
                return len;
            }
            System.arraycopy(leftOver, 0, cbuf, off, leftOver.length);
            if(len == leftOver.length)
            {
                leftOver = null;
                return len;
            }
            // All pending chars now sit at the start of cbuf, so only the remaining room is read
            // fresh, e.g. 2 pending with len 8 reads up to 6 new chars.
            leftovers = leftOver.length;
            leftOver = null;
        }

        char [] readBuff = new char[len];
        int readSize = reader.read(readBuff, 0, len - leftovers);
        if(readSize >= 0)
        {
            String read = new String(readBuff, 0, readSize);
            // Encoding and decoding with the same charset turns any char the target charset cannot
            // encode into that charset's replacement.
            String convertedString = new String(read.getBytes(toCharset), toCharset);
            // The converted chars follow the leftovers. Conversion can produce more chars than fit
            // in the space after them; the excess is kept for the next call.
            int space = len - leftovers;
            if(convertedString.length() > space)
            {
                convertedString.getChars(0, space, cbuf, off + leftovers);
                leftOver = new char[convertedString.length() - space];
                convertedString.getChars(space, convertedString.length(), leftOver, 0);
                return len;
            }
            else
            {
                convertedString.getChars(0, convertedString.length(), cbuf, off + leftovers);
                return leftovers + convertedString.length();
            }
        }
        else
        {
            // End of stream (-1) is passed through unchanged once no leftovers were handed back.
            return leftovers > 0 ? leftovers : readSize;
        }
    }
}
