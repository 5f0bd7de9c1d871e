/*
 * Reads a whole input stream as UTF-8 text into a String, and closes the stream afterward.
 */
package com.melrirel.globifieds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class StreamUtils {

    /**
     * A null stream gives "". Otherwise the text is read in blocks of 1024 characters, and the
     * stream is closed in finally even when reading fails.
     */
    public static String readStream(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        Writer writer = new StringWriter();

        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(in, "UTF-8"), 1024);
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return writer.toString();
    }
}
