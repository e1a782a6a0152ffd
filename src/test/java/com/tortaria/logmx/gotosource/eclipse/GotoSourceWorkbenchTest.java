/*
 * Drives the listener end to end over TCP inside a running workbench. A Java project named "demo"
 * with one compilation unit is created once, then GOTO and PREVIEW requests go through send, and
 * the test checks either the answer text or what the active editor selects. Editors open
 * asynchronously, so awaitEditor and await poll on the UI thread instead of reading the state
 * once. The port constant is shared with the preference page test, which puts it back after each
 * test.
 */
package com.tortaria.logmx.gotosource.eclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.search.IJavaSearchConstants;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.core.search.SearchPattern;
import org.eclipse.jdt.core.search.TypeNameRequestor;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Requests sent over the socket to the listener that the workbench started through Startup
 * (plugin_customization.ini enables it on 127.0.0.1:4999), against a Java project made here.
 */
class GotoSourceWorkbenchTest
{

    static final int PORT = 4999;

    /**
     * The trailing markers number each line from 1: the constructor is on 3, bar on 5, the
     * anonymous run on 7 and Inner.work on 12, which the expected editor positions below rely on.
     */
    private static final String FOO = "package com.example;\n" // 1
        + "public class Foo {\n" // 2
        + "    public Foo() {\n" // 3
        + "    }\n" // 4
        + "    void bar() {\n" // 5
        + "        new Runnable() {\n" // 6
        + "            public void run() {\n" // 7
        + "            }\n" // 8
        + "        }.run();\n" // 9
        + "    }\n" // 10
        + "    class Inner {\n" // 11
        + "        void work() {\n" // 12
        + "        }\n" // 13
        + "    }\n" // 14
        + "}\n";

    @BeforeAll
    static void createJavaProject() throws Exception
    {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("demo");
        // The workspace outlives a single test, so the project is only built when it is absent.
        if (project.exists())
            return;
        project.create(null);
        project.open(null);
        IProjectDescription description = project.getDescription();
        description.setNatureIds(new String[] { JavaCore.NATURE_ID });
        project.setDescription(description, null);
        IFolder src = project.getFolder("src");
        src.create(true, true, null);
        IJavaProject javaProject = JavaCore.create(project);
        javaProject.setRawClasspath(
            new IClasspathEntry[] { JavaCore.newSourceEntry(src.getFullPath()) }, null);
        javaProject.getPackageFragmentRoot(src).createPackageFragment("com.example", true, null)
            .createCompilationUnit("Foo.java", FOO, true, null);
        // A type-name search with WAIT_UNTIL_READY_TO_SEARCH blocks until indexing is done, so
        // later lookups of Foo by name do not race the indexing of the new unit; the empty
        // requestor discards the matches.
        new SearchEngine().searchAllTypeNames(null, 0, "Foo".toCharArray(),
            SearchPattern.R_EXACT_MATCH, IJavaSearchConstants.CLASS,
            SearchEngine.createWorkspaceScope(), new TypeNameRequestor() {},
            IJavaSearchConstants.WAIT_UNTIL_READY_TO_SEARCH, null);
    }

    /** Sends one request, waiting up to 60 s for the listener that earlyStartup starts. */
    static String send(int pPort, String pRequest) throws Exception
    {
        // A refused connection is retried every 100 ms, and after 601 attempts (about 60 s) the
        // last IOException is rethrown. The listener closes after answering, so readAllBytes
        // returns the whole answer at end of stream.
        for (int i = 0;; i++)
        {
            try (Socket s = new Socket("127.0.0.1", pPort))
            {
                s.getOutputStream().write((pRequest + "\n").getBytes(StandardCharsets.UTF_8));
                return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            }
            catch (IOException e)
            {
                if (i == 600)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    /** Waits up to 10 s for pCondition, then asserts it. */
    static void await(BooleanSupplier pCondition) throws InterruptedException
    {
        // Checks the condition up to 100 times, 100 ms apart; the final call outside the loop
        // carries the assertion.
        for (int i = 0; i < 100 && !pCondition.getAsBoolean(); i++)
            Thread.sleep(100);
        assertTrue(pCondition.getAsBoolean());
    }

    /** "file:line selected-text" of the active editor, once it is that expected value. */
    private static String awaitEditor(String pExpected) throws Exception
    {
        // A one-element array lets the syncExec lambda hand its result back, since a lambda can
        // only capture effectively final locals.
        String[] seen = new String[1];
        for (int i = 0; i < 100 && !pExpected.equals(seen[0]); i++)
        {
            Thread.sleep(100);
            // Workbench and SWT state must be read on the UI thread, hence syncExec; the
            // selection's start line is 0-based, hence the +1.
            Display.getDefault().syncExec(() -> {
                IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                    .getActivePage().getActiveEditor();
                if (editor instanceof ITextEditor)
                {
                    ITextSelection sel = (ITextSelection) ((ITextEditor) editor)
                        .getSelectionProvider().getSelection();
                    seen[0] = editor.getEditorInput().getName() + ":" + (sel.getStartLine() + 1)
                        + " " + sel.getText().trim();
                }
            });
        }
        // Returns the last value seen even when it never matched, so the caller's assertEquals
        // reports what the editor actually showed.
        return seen[0];
    }

    @Test
    void gotoByFileAndLine() throws Exception
    {
        assertEquals("OK\n", send(PORT, "GOTO com.example.Foo.bar(Foo.java:5)"));
        assertEquals("Foo.java:5 void bar() {", awaitEditor("Foo.java:5 void bar() {"));
    }

    @Test
    void gotoByMethodInInnerAnonymousClassAndConstructor() throws Exception
    {
        // With no line given, each location is found by member: Foo$Inner maps to Inner, Foo$1 to
        // the anonymous class in bar, and <init> to the constructor, and each selects the member's
        // name.
        send(PORT, "GOTO com.example.Foo$Inner.work(Unknown Source)");
        assertEquals("Foo.java:12 work", awaitEditor("Foo.java:12 work"));
        send(PORT, "GOTO com.example.Foo$1.run(Unknown Source)");
        assertEquals("Foo.java:7 run", awaitEditor("Foo.java:7 run"));
        send(PORT, "GOTO com.example.Foo.<init>(Native Method)");
        assertEquals("Foo.java:3 Foo", awaitEditor("Foo.java:3 Foo"));
    }

    @Test
    void previewByFileAndLineAndByMethod() throws Exception
    {
        String[] answer = send(PORT, "PREVIEW com.example.Foo.bar(Foo.java:5)").split("\n");
        assertTrue(answer[0].startsWith("OK "));
        // The first answer line is "OK n", so after splitting, the target text sits at index 1+n.
        assertEquals("    void bar() {", answer[1 + Integer.parseInt(answer[0].substring(3))]);
        // A preview found by method alone gives the method's text and a -1 target.
        assertEquals("OK -1\nvoid work() {\n        }",
            send(PORT, "PREVIEW com.example.Foo$Inner.work(Unknown Source)"));
    }

    @Test
    void unknownLocationIsReported() throws Exception
    {
        assertEquals("FAILED -1\nUnable to find \"com.example.Nope.x(Unknown Source)\" in this"
            + " workspace.", send(PORT, "PREVIEW com.example.Nope.x(Unknown Source)"));

        // A GOTO's failure is not read back over the socket; the test instead waits for the error
        // dialog and closes it so that it cannot block later tests.
        send(PORT, "GOTO com.example.Nope.x(Nope.java:3)");
        boolean[] warned = new boolean[1];
        await(() -> {
            Display.getDefault().syncExec(() -> {
                for (Shell shell : Display.getDefault().getShells())
                    if ("LogMX Goto Source error".equals(shell.getText()))
                    {
                        warned[0] = true;
                        shell.close();
                    }
            });
            return warned[0];
        });
    }

    @Test
    void malformedRequestIsAnsweredAndListenerGoesOn() throws Exception
    {
        // An unknown command gets an ERROR answer, and the GOTO that follows shows that the
        // listener still serves requests.
        assertTrue(send(PORT, "OPEN x").startsWith("ERROR Unknown request"));
        assertEquals("OK\n", send(PORT, "GOTO com.example.Foo.bar(Foo.java:5)"));
    }

}
