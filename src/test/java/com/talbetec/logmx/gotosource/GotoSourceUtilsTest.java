/*
 * Checks that previewFile shows a window of context lines around the target and answers with a
 * failure for a bad line or a read error, using in-memory UTF-8 streams of numbered lines.
 */
package com.talbetec.logmx.gotosource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talbetec.logmx.gotosource.business.SourcePreview;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class GotoSourceUtilsTest
{

    private static InputStream lines(int pCount)
    {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= pCount; i++)
            text.append("line ").append(i).append('\n');
        return new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void previewShowsLinesAroundTarget()
    {
        SourcePreview preview = GotoSourceUtils.previewFile(lines(40), 20);
        assertTrue(preview.ok);
        String[] shown = preview.text.split("\n");
        assertEquals(21, shown.length);
        assertEquals("line 20", shown[preview.targetLine]);

        // With 3 lines, first clamps to 0 and last to 3, so the whole file is shown and the target
        // is at index 0.
        SourcePreview first = GotoSourceUtils.previewFile(lines(3), 1);
        assertEquals("line 1\nline 2\nline 3", first.text);
        assertEquals(0, first.targetLine);
    }

    @Test
    void lineOutsideFileOrUnreadableStreamFails()
    {
        SourcePreview past = GotoSourceUtils.previewFile(lines(3), 4);
        assertFalse(past.ok);
        assertEquals(-1, past.targetLine);

        // A stream whose read always throws makes readLine fail, and the IOException's text is
        // carried into the preview message.
        SourcePreview broken = GotoSourceUtils.previewFile(new InputStream() {
            @Override
            public int read() throws IOException
            {
                throw new IOException("disk gone");
            }
        }, 1);
        assertFalse(broken.ok);
        assertTrue(broken.text.contains("disk gone"));
    }

}
