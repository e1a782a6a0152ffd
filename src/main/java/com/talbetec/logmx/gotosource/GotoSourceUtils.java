/*
 * Helpers shared by the IDE implementations of GotoSourceManager.
 */
package com.talbetec.logmx.gotosource;

import com.talbetec.logmx.gotosource.business.SourcePreview;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Goto-source utilities
 */
public class GotoSourceUtils
{

    /** Lines shown before and after the target line in a file preview */
    public static final int PREVIEW_CONTEXT_LINES = 10;

    /**
     * Reads the file and returns the lines around the 1-based line pLineNb; the stream is closed.
     */
    public static SourcePreview previewFile(InputStream pFileStream, int pLineNb)
    {
        List<String> lines = new ArrayList<String>();
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(pFileStream, StandardCharsets.UTF_8)))
        {
            for (String line = reader.readLine(); line != null; line = reader.readLine())
                lines.add(line);
        }
        catch (IOException e)
        {
            return new SourcePreview(false, "Unable to read source file: " + e, -1);
        }

        if (pLineNb < 1 || pLineNb > lines.size())
            return new SourcePreview(false, "Line " + pLineNb + " is not in the file ("
                + lines.size() + " lines)", -1);

        int first = Math.max(0, pLineNb - 1 - PREVIEW_CONTEXT_LINES);
        int last = Math.min(lines.size(), pLineNb + PREVIEW_CONTEXT_LINES);
        return new SourcePreview(true, String.join("\n", lines.subList(first, last)),
            pLineNb - 1 - first);
    }

}
