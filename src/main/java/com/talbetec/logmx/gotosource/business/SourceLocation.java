/*
 * A source location taken from one Java stack trace frame, such as
 * "com.example.Outer$Inner.run(Outer.java:42)". A frame without file or line, such as
 * "(Unknown Source)" or "(Native Method)", gives a null file name or a negative line.
 */
package com.talbetec.logmx.gotosource.business;

/**
 * Source location of a stack trace frame
 */
public class SourceLocation
{

    private final String packageName;

    private final String clazz;

    private final String method;

    private final String fileName;

    private final int lineNumber;

    /**
     * Parses a stack trace frame; a leading "at " and a module prefix ("app//") are skipped.
     * 
     * @throws IllegalArgumentException
     *             when the text is not a stack trace frame
     */
    public SourceLocation(String pFrame)
    {
        String frame = pFrame.trim();
        if (frame.startsWith("at "))
            frame = frame.substring(3).trim();

        int open = frame.indexOf('(');
        int close = frame.lastIndexOf(')');
        String member = open < 0 ? "" : frame.substring(frame.lastIndexOf('/', open) + 1, open);
        int methodDot = member.lastIndexOf('.');
        if (close < open || methodDot <= 0 || methodDot == member.length() - 1)
            throw new IllegalArgumentException("Not a stack trace frame: " + pFrame);

        method = member.substring(methodDot + 1);
        String qualifiedClass = member.substring(0, methodDot);
        int classDot = qualifiedClass.lastIndexOf('.');
        packageName = classDot < 0 ? "" : qualifiedClass.substring(0, classDot);
        clazz = qualifiedClass.substring(classDot + 1);

        // "Outer.java:42", "Outer.java", "Unknown Source" or "Native Method"
        String source = frame.substring(open + 1, close);
        int colon = source.lastIndexOf(':');
        String file = colon < 0 ? source : source.substring(0, colon);
        fileName = file.endsWith(".java") ? file : null;
        int line = -1;
        if (colon >= 0)
        {
            try
            {
                line = Integer.parseInt(source.substring(colon + 1));
            }
            catch (NumberFormatException e)
            {
                throw new IllegalArgumentException("Bad line number in frame: " + pFrame);
            }
        }
        lineNumber = line;
    }

    /** Dotted package name, empty for the default package */
    public String getPackageName()
    {
        return packageName;
    }

    /** Simple class name, "Outer$Inner" for an inner class, "Outer$1" for an anonymous one */
    public String getClazz()
    {
        return clazz;
    }

    /** Method name, "&lt;init&gt;" for a constructor */
    public String getMethod()
    {
        return method;
    }

    /** Source file name, null when unknown */
    public String getFileName()
    {
        return fileName;
    }

    /** 1-based line number, negative when unknown */
    public int getLineNumber()
    {
        return lineNumber;
    }

    /** The location as a stack trace frame */
    public String toUserString()
    {
        String source = fileName == null ? "Unknown Source"
            : lineNumber < 0 ? fileName : fileName + ":" + lineNumber;
        return (packageName.length() == 0 ? "" : packageName + ".") + clazz + "." + method + "("
            + source + ")";
    }

}
