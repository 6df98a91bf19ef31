/*
 * Reads and writes semicolon-separated CSV with Jackson, as lists of column-to-value maps. One
 * flag, set through useWindowsCharset, picks the encoding for both directions: windows-1252, or
 * UTF-8 written with a byte order mark. Reading uses a header-driven schema, so each row becomes a
 * map keyed by header name. Writing builds its schema from the fixed RisColumns list followed by
 * any other keys the entries carry. Both entry points log and return false on failure instead of
 * throwing.
 */
package com.selvonix.ace8android.feature.ris.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvParser;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;
import com.selvonix.ace8android.feature.ris.RisColumns;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RisCsvHelper
{
    private static final char CSV_COLUMN_SEPARATOR = ';';
    private static final String CSV_NULL_VALUE = "";
    public static final String CSV_EXT = "csv";
    private static final Logger logger = LoggerFactory.getLogger(RisCsvHelper.class);
    private static final Charset windowsCharset = Charset.forName("windows-1252");

    private static final String [] risInfoColumns = {RisColumns.COLUMN_MAC, RisColumns.COLUMN_TYPE,
            RisColumns.COLUMN_NAME, RisColumns.COLUMN_LOCATION, RisColumns.COLUMN_SERIAL, RisColumns.COLUMN_LATITUDE,
            RisColumns.COLUMN_LONGITUDE, RisColumns.COLUMN_TIMESTAMP, RisColumns.COLUMN_RISC_ID, RisColumns.COLUMN_NOTE,
            RisColumns.COLUMN_ICS1, RisColumns.COLUMN_ICS2, RisColumns.COLUMN_LASER1, RisColumns.COLUMN_GAIN1,
            RisColumns.COLUMN_DIPLEX1, RisColumns.COLUMN_ACTION};

    /**
     * Values on a row beyond the header columns are ignored instead of failing the read.
     */
    private final CsvMapper csvMapper = new CsvMapper().enable(CsvParser.Feature.IGNORE_TRAILING_UNMAPPABLE);
    /**
     * Empty cells read as null. With no quote char, quotes stay part of the value and a semicolon
     * inside a value splits it.
     */
    private final CsvSchema csvReadSchema = CsvSchema.emptySchema().withHeader().withNullValue(CSV_NULL_VALUE).
    withArrayElementSeparator("").withColumnSeparator(CSV_COLUMN_SEPARATOR).withoutQuoteChar();
    /**
     * Defaults to UTF-8; the same instance reads and writes with whichever encoding is set here.
     */
    private boolean useWindowsCharset = false;

    /**
     * Returns false on any parse failure, and the list may then already hold the rows read before
     * it.
     */
    public boolean readExistingEntries(InputStream file, List<Map<String, Object>> resultList)
    {
        return useWindowsCharset ? readWinText(file, resultList) : readUTF8(file, resultList);
    }

    private boolean readUTF8(InputStream file, List<Map<String, Object>> resultList)
    {
            try
            {
                // Rows are appended to the caller's list as they parse, so after a failure partway
                // through, the earlier rows remain in it.
                MappingIterator<Map<String, Object>> it = csvMapper.readerFor(new TypeReference<Map<String, Object>>(){}).
                        with(csvReadSchema).readValues(file);
                while(it.hasNext())
                {
                    resultList.add(it.next());
                }
                return true;
            } catch (Exception e)
            {
                logger.warn("Tried to read CSV data as UTF-8 but failed: {}", e);
                return false;
            }

    }

    private boolean readWinText(InputStream file, List<Map<String, Object>> resultList)
    {
        // Windows-1252 bytes are decoded first, then passed through a UTF-8 round trip before
        // Jackson parses the chars.
        ConvertingStreamReader reader = new ConvertingStreamReader(file, Charset.forName("UTF-8"), windowsCharset);
        try
        {
            MappingIterator<Map<String, Object>> it = csvMapper.readerFor(new TypeReference<Map<String, Object>>(){}).
                    with(csvReadSchema).readValues(reader);
            while(it.hasNext())
            {
                resultList.add(it.next());
            }
            return true;
        } catch (Exception e)
        {
            logger.warn("Tried to read CSV data as ASCII but failed: {}", e);
            return false;
        }
    }

    public boolean writeEntriesToStream(OutputStream file, List<Map<String, Object>> ent)
    {
        try
        {
            ObjectWriter writer = csvMapper.writer(getWriteSchema(ent));
            if(useWindowsCharset)
            {
                // The whole CSV is built as a string and encoded as windows-1252, with no byte
                // order mark.
                file.write(writer.writeValueAsString(ent).getBytes(windowsCharset));
            }
            else
            {
                // UTF-8 byte order mark
                file.write(new byte[]{(byte) 0xef, (byte) 0xbb, (byte) 0xbf});
                // Jackson encodes to the byte stream as UTF-8, matching the mark just written.
                writer.writeValue(file, ent);
            }
            return true;
        }
        catch (Exception e)
        {
            logger.warn("Writing data: {} to csv failed: {}", ent, e);
        }
        return false;
    }

    public CsvSchema getWriteSchema(List<Map<String, Object>> ent)
    {
        // The LinkedHashSet keeps first-seen order and drops duplicates. The 16 fixed columns come
        // first, then each new key in the order the entries' key sets yield them. For example, an
        // entry with keys macAddress and extra adds only extra, as column 17.
        LinkedHashSet<String> headerColumns = new LinkedHashSet<>();
        CsvSchema.Builder schemaBuilder = CsvSchema.builder();
        Collections.addAll(headerColumns, risInfoColumns);
        for(Map<String, Object> e:ent)
        {
            headerColumns.addAll(e.keySet());
        }
        String[] headers = headerColumns.toArray(new String[headerColumns.size()]);
        for(String s : headers)
        {
            schemaBuilder.addColumn(s);
        }
        // Uses the same separator and no quote char as the read schema, plus a header row, so a
        // written file can be read back by readExistingEntries.
        schemaBuilder.setColumnSeparator(CSV_COLUMN_SEPARATOR).setArrayElementSeparator("").disableQuoteChar().
                setUseHeader(true);
        return schemaBuilder.build();
    }

    public void useWindowsCharset(boolean value)
    {
        this.useWindowsCharset = value;
    }
}
