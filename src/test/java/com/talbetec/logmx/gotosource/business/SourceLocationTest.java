/*
 * Checks how SourceLocation splits a stack trace frame into package, class, method, file and line,
 * and which texts it refuses.
 */
package com.talbetec.logmx.gotosource.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class SourceLocationTest
{

    @Test
    void frameWithFileAndLine()
    {
        // The tab, the "at " and the "app//" prefix are all stripped, and the '$' of the inner
        // class stays in the simple class name.
        SourceLocation loc = new SourceLocation("\tat app//com.example.Outer$Inner.run(Outer.java:42)");
        assertEquals("com.example", loc.getPackageName());
        assertEquals("Outer$Inner", loc.getClazz());
        assertEquals("run", loc.getMethod());
        assertEquals("Outer.java", loc.getFileName());
        assertEquals(42, loc.getLineNumber());
        assertEquals("com.example.Outer$Inner.run(Outer.java:42)", loc.toUserString());
    }

    @Test
    void frameWithoutFileOrLineIsSearchedByMethod()
    {
        // With no dot before the class the package is empty, and "Unknown Source" has neither a
        // colon nor a ".java" suffix, so the file is null and the line is -1.
        SourceLocation unknown = new SourceLocation("Foo$1.<init>(Unknown Source)");
        assertEquals("", unknown.getPackageName());
        assertEquals("Foo$1", unknown.getClazz());
        assertEquals("<init>", unknown.getMethod());
        assertNull(unknown.getFileName());
        assertEquals(-1, unknown.getLineNumber());

        // A ".java" file with no ":n" after it keeps its file name but leaves the line negative.
        SourceLocation noLine = new SourceLocation("a.b.Foo.bar(Foo.java)");
        assertEquals("Foo.java", noLine.getFileName());
        assertEquals(-1, noLine.getLineNumber());
        assertNull(new SourceLocation("a.Foo.bar(Native Method)").getFileName());
    }

    @Test
    void malformedFramesAreRefused()
    {
        // "hello" has no parenthesis, "bar" has no dot before the method, and ":x" is not a
        // number, so each raises IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new SourceLocation("hello"));
        assertThrows(IllegalArgumentException.class, () -> new SourceLocation("bar(Foo.java:1)"));
        assertThrows(IllegalArgumentException.class, () -> new SourceLocation("a.Foo.bar(Foo.java:x)"));
    }

}
