/*
 * The answer to a preview request: whether the source was found, its text (or the reason it
 * was not), and the index of the target line among the text's lines.
 */
package com.talbetec.logmx.gotosource.business;

/**
 * Source text sent back to the log viewer
 */
public class SourcePreview
{

    /** True when text holds source code, false when it holds an error message */
    public boolean ok;

    public String text;

    /** 0-based index of the target line among the lines of text, -1 when none */
    public int targetLine;

    public SourcePreview(boolean pOk, String pText, int pTargetLine)
    {
        ok = pOk;
        text = pText;
        targetLine = pTargetLine;
    }

}
