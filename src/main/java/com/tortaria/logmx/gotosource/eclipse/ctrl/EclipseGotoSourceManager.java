/*
 * Resolves a source location sent to the goto-source listener to a workspace element, and either
 * opens it in an editor or returns its text as a SourcePreview. A location with a file name and a
 * non-negative line is found by visiting every workspace file of that name. Any other location
 * goes through a JDT declaration search on the method name, whose matches are filtered by class,
 * inner or anonymous class, and package. All search and editor work is posted to the SWT display
 * thread. goToSourceLocation returns at once and reports problems in dialogs, while
 * previewSourceLocation blocks its caller until the posted job signals that it is done.
 */
package com.tortaria.logmx.gotosource.eclipse.ctrl;

import com.talbetec.logmx.gotosource.GotoSourceManager;
import com.talbetec.logmx.gotosource.GotoSourceUtils;
import com.talbetec.logmx.gotosource.business.SourceLocation;
import com.talbetec.logmx.gotosource.business.SourcePreview;
import com.tortaria.logmx.gotosource.eclipse.util.EclipsePluginLogger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IBuffer;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IOpenable;
import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.SourceRange;
import org.eclipse.jdt.core.search.IJavaSearchConstants;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.core.search.SearchMatch;
import org.eclipse.jdt.core.search.SearchParticipant;
import org.eclipse.jdt.core.search.SearchPattern;
import org.eclipse.jdt.core.search.SearchRequestor;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * @see GotoSourceManager for usage
 */
public class EclipseGotoSourceManager implements GotoSourceManager
{

    /**
     * Shared instance, created on the first getInstance call and returned by every later one.
     */
    private static EclipseGotoSourceManager instance = null;

    private final EclipsePluginLogger LOGGER = EclipsePluginLogger.getInstance();

    /** Used to detect anonymous class names */
    private static final Pattern ANONYMOUS_INNER_CLASS_NAME_PATTERN = Pattern
        .compile("^\\d+$");

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private EclipseGotoSourceManager()
    {
        // Nothing
    }

    /**
     * Gets the unique instance of this class
     * 
     * @return unique instance
     */
    public static EclipseGotoSourceManager getInstance()
    {
        if (instance == null)
            instance = new EclipseGotoSourceManager();

        return instance;
    }

    /**
     * If there is one source location, tell Eclipse to open it
     * 
     * @param pSrcLocation
     *            source location
     */
    public void goToSourceLocation(final SourceLocation pSrcLocation)
    {
        // A null location is ignored without any dialog.
        if (pSrcLocation == null)
            return;

        // If must search by method name
        final boolean searchByMethodName = pSrcLocation.getFileName() == null
            || pSrcLocation.getLineNumber() < 0;

        // Search and editor calls must run on the display thread, so they are queued with
        // asyncExec and this method returns before the search runs; searchByMethodName is computed
        // beforehand and captured as a final value.
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
            public void run()
            {
                IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

                // ideWindow stays null when there is no active window; the focus helper then does
                // nothing and the dialogs get a null parent shell.
                Shell ideWindow = window == null ? null : window.getShell();

                try
                {
                    // Non-null only when a match was accepted: Boolean.TRUE from the file search
                    // or "ok" from the method search.
                    Object searchResult;

                    // If must search by method name
                    if (searchByMethodName)
                        // Searches and goes to method in editor
                        searchResult = searchByMethodName(pSrcLocation, true);
                    else
                        // Searches and goes to file in editor
                        searchResult = searchByFilenameAndLine(pSrcLocation, true);

                    // Null means that no file or member passed the filters. The window is raised
                    // first so that the warning is visible.
                    if (searchResult == null)
                    {
                        // Gives focus to Eclipse window
                        giveFocusToEclipseWindow(ideWindow);

                        // Notifies that source location has not been found
                        MessageDialog
                            .openWarning(ideWindow, "LogMX Goto Source error",
                                "Unable to find \"" + pSrcLocation.toUserString()
                                    + "\" in this workspace.");
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();

                    String errMsg = "Error while trying to go to source ["
                        + pSrcLocation.toUserString() + "]: "
                        + e.getMessage();

                    // Failures are printed, logged and shown in an ErrorDialog, so nothing
                    // propagates out of the display-thread job.
                    LOGGER.error(errMsg, e);

                    // The child entries of the status come from the current thread's stack, and
                    // the exception itself is attached to the status.
                    MultiStatus status = createMultiStatus(e.getLocalizedMessage(), e);

                    ErrorDialog.openError(ideWindow, "LogMX Goto Source error",
                        errMsg, status);
                }
            }
        });

    }

    /**
     * If there is one source location, get its source code
     * 
     * @param pSrcLocation
     *            source location
     */
    public SourcePreview previewSourceLocation(final SourceLocation pSrcLocation)
    {
        // Returns null here rather than an unsuccessful SourcePreview.
        if (pSrcLocation == null)
            return null;

        // If must search by method name
        final boolean searchByMethodName = pSrcLocation.getFileName() == null
            || pSrcLocation.getLineNumber() < 0;

        // The lock is local to this call. preview and searchDone are one-element arrays so that
        // the anonymous Runnable can write results that this thread reads after it wakes.
        final Object SEARCH_PROCESS_SYNCH = new Object();

        final SourcePreview[] preview = new SourcePreview[1];

        // Set once the search has completed
        final boolean[] searchDone = new boolean[1];

        // The calling thread waits below until this job finishes, so this method must not be
        // called on the display thread itself: the queued job could not run while that thread is
        // blocked.
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
            public void run()
            {
                try
                {
                    Object searchResult;

                    // If must search by method name
                    if (searchByMethodName)
                        // Searches method
                        searchResult = searchByMethodName(pSrcLocation, false);
                    else
                        // Searches file
                        searchResult = searchByFilenameAndLine(pSrcLocation, false);

                    if (searchResult == null)
                    {
                        // A search that finds nothing becomes an unsuccessful preview that carries
                        // the message.
                        preview[0] = new SourcePreview(false,
                            "Unable to find \"" + pSrcLocation.toUserString()
                                + "\" in this workspace.", -1);
                    }
                    else
                    {
                        // The cast holds because, with pGotoLocation false, both search methods
                        // store only values returned by previewFile or previewMethod.
                        preview[0] = (SourcePreview) searchResult;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();

                    String errMsg = "Error while trying to preview source ["
                        + pSrcLocation.toUserString() + "]: " + e.getMessage();

                    LOGGER.error(errMsg, e);

                    // An exception also becomes an unsuccessful preview holding the message,
                    // rather than being thrown to the caller.
                    preview[0] = new SourcePreview(false, errMsg, -1);
                }
                finally
                {
                    // Running in finally means the flag is set and the waiter is woken even when
                    // the search threw.
                    synchronized (SEARCH_PROCESS_SYNCH)
                    {
                        searchDone[0] = true;
                        SEARCH_PROCESS_SYNCH.notifyAll();
                    }
                }
            }
        });

        try
        {
            // The loop rechecks the flag under the lock. This covers a job that finished before
            // wait was entered, and spurious wakeups.
            synchronized (SEARCH_PROCESS_SYNCH)
            {
                // Waits until the search has completed
                while (!searchDone[0])
                    SEARCH_PROCESS_SYNCH.wait();
            }
        }
        catch (InterruptedException e)
        {
            // An interrupt ends the wait early, and preview[0] is returned as it stands, possibly
            // null; the thread keeps its interrupt status.
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }

        return preview[0];
    }

    /**
     * Visits every workspace resource and compares names with String.equals, so matching is exact
     * and case-sensitive. Both branches of the visitor return true, so traversal goes on after a
     * match: in goto mode every file with that name is opened, and the value from the last file
     * visited is returned.
     */
    private Object searchByFilenameAndLine(final SourceLocation pSrcLocation,
        final boolean pGotoLocation) throws Exception
    {
        // Searched filename
        final String fileName = pSrcLocation.getFileName();

        // Searched line number
        final int lineNb = pSrcLocation.getLineNumber();

        IWorkbenchWindow activeWindow = PlatformUI.getWorkbench()
            .getActiveWorkbenchWindow();

        // These exceptions are caught by the calling job and reported as a dialog or as an error
        // preview.
        if (activeWindow == null)
            throw new Exception("No workbench active window");

        final IWorkbenchPage activePage = activeWindow.getActivePage();

        if (activePage == null)
            throw new Exception("No workbench active page");

        final Shell ideWindow = activeWindow.getShell();

        final Object[] returnValue = new Object[1];

        // Searches in all Eclipse workspace
        ResourcesPlugin.getWorkspace().getRoot().accept(new IResourceVisitor() {
            public boolean visit(IResource pRes) throws CoreException
            {
                if (pRes.getType() == IResource.FILE
                    && fileName.equals(pRes.getName()))
                {
                    IFile file = (IFile) pRes;

                    // If must go to location
                    if (pGotoLocation)
                    {
                        // The target line reaches the editor through the line number attribute of
                        // a temporary text marker: IDE.openEditor opens the file and moves to the
                        // marker's line.
                        Map<String, Object> map = new HashMap<String, Object>();

                        IMarker marker;

                        map.put(IMarker.LINE_NUMBER, lineNb);

                        marker = file.createMarker(IMarker.TEXT);

                        marker.setAttributes(map);

                        // The marker is deleted once the editor opens, or fails to, so none stays
                        // on the file.
                        try
                        {
                            IDE.openEditor(activePage, marker);
                        }
                        finally
                        {
                            marker.delete();
                        }

                        // Gives focus to Eclipse window
                        giveFocusToEclipseWindow(ideWindow);

                        returnValue[0] = Boolean.TRUE;
                    }
                    // Else previews file
                    else
                    {
                        // Reads the file's contents around lineNb through previewFile.
                        returnValue[0] = previewFile(file, lineNb);
                    }

                    return true;
                }

                return true;
            }
        });

        return returnValue[0];
    }

    /**
     * Searches method or constructor declarations by bare name across the workspace, then keeps
     * only matches whose enclosing types and package fit the location. Only the first '$' splits
     * the class: "Outer$Inner" gives searchedClass "Inner" and parent "Outer", "Outer$1" is
     * anonymous with searchedClass "1", and "A$B$C" gives searchedClass "B$C" and parent "A".
     */
    private Object searchByMethodName(SourceLocation pSrcLocation,
        final boolean pGotoLocation) throws Exception
    {
        // Searched method name
        String searchedMethod = pSrcLocation.getMethod();

        // Searched class name
        String clazz = pSrcLocation.getClazz();

        // Searched package name
        final String searchedPack = pSrcLocation.getPackageName();

        // Searched class name
        // (a special treatment is performed for inner classes below)
        final String searchedClass;

        // A null class name throws NullPointerException here; the calling job catches it and
        // reports it.
        int dollarPos = clazz.indexOf('$');

        // If inner class
        final boolean isInnerClass = dollarPos != -1;

        // If inner class
        if (isInnerClass)
        {
            // Takes sub-class name
            searchedClass = clazz.substring(dollarPos + 1);
        }
        // Else class name is full name
        else
        {
            searchedClass = clazz;
        }

        // If anonymous class (found in
        // exception stack trace)
        final boolean isAnonymousClass = isInnerClass
            && ANONYMOUS_INNER_CLASS_NAME_PATTERN.matcher(searchedClass).matches();

        // If inner class
        final String innerClassParentClass = isInnerClass ? clazz
            .substring(0, dollarPos) : null;

        final IWorkbenchWindow activeWindow = PlatformUI.getWorkbench()
            .getActiveWorkbenchWindow();

        if (activeWindow == null)
            throw new Exception("No workbench active window");

        // Search elements (1: methods / 3: constructors)
        int searchedElt;

        // Class constructor
        if (searchedMethod.equals("<init>"))
        {
            // "<init>" is the JVM name for a constructor in stack traces, while a JDT constructor
            // search matches the class's simple name, so the name is swapped in. For
            // "Outer$Inner", the search is for constructors named "Inner".
            searchedMethod = searchedClass;

            // Searches constructor
            searchedElt = IJavaSearchConstants.CONSTRUCTOR;
        }
        // Else searches
        else
        {
            // Method
            searchedElt = IJavaSearchConstants.METHOD;
        }

        final Object[] returnValue = new Object[1];

        // Creates workspace search scope
        IJavaSearchScope searchScope = SearchEngine.createWorkspaceScope();

        // Creates search object
        SearchPattern searchPattern = SearchPattern
            .createPattern(searchedMethod, searchedElt, IJavaSearchConstants.DECLARATIONS,
                SearchPattern.R_CASE_SENSITIVE);

        // Creates search requestor
        SearchRequestor searchRequestor = new SearchRequestor() {
            /**
             * A match on the searched pattern has been found: go to method
             */
            public void acceptSearchMatch(SearchMatch pMatch) throws CoreException
            {
                // Called once for each declaration match. Every match that passes the filters
                // overwrites returnValue, and in goto mode each such match is opened.
                Object foundElt = pMatch.getElement();

                // If element references a class member (method or constructor)
                if (foundElt != null && foundElt instanceof IMember)
                {
                    // Method (or constructor) to go to
                    IMember srcMethod = (IMember) foundElt;

                    // Container of the method to go
                    IJavaElement classElt = srcMethod.getParent();

                    if (classElt == null)
                        return;

                    // If anonymous class
                    if (isAnonymousClass)
                    {
                        // Anonymous class have empty name
                        if (classElt.getElementName().length() != 0)
                            // Do not retain it
                            return;

                        // If class element is not a member ???
                        if (!(classElt instanceof IMember))
                            return;

                        int occurrenceCount = ((IMember) classElt).getOccurrenceCount();

                        // If not same occurrence number (in the same method)
                        if (!String.valueOf(occurrenceCount).equals(searchedClass))
                            // Do not retain it
                            return;

                        // Goes up one time (to method container of anonymous
                        // class)
                        IJavaElement parentMethodElt = classElt.getParent();

                        if (parentMethodElt == null)
                            // Do not retain it
                            return;

                        // Goes up twice (to class container of the method)
                        IJavaElement parentClassElt = parentMethodElt.getParent();

                        if (parentClassElt == null
                            || !parentClassElt.getElementName().equals(
                                innerClassParentClass))
                            // Does not retain it
                            return;
                    }
                    else
                    {
                        // If class name does not match searched class name
                        if (!classElt.getElementName().equals(searchedClass))
                            // Does not retain it
                            return;

                        if (isInnerClass)
                        {
                            // Goes up one time (to class container of the method)
                            IJavaElement parentClassElt = classElt.getParent();

                            if (parentClassElt == null
                                || !parentClassElt.getElementName().equals(
                                    innerClassParentClass))
                                // Does not retain it
                                return;

                            // Test the container class of the inner one instead of
                            // inner (package test below tests the nearest
                            // package...)
                            classElt = parentClassElt;
                        }

                        // Goes up one time (to compilation unit element)
                        IJavaElement fileElt = classElt.getParent();

                        if (fileElt == null)
                            // Does not retain it
                            return;

                        // Goes up two times (to package element)
                        IJavaElement packElt = fileElt.getParent();

                        // The package fragment's name is its full dotted name, such as
                        // "com.example", so searchedPack must be given in that form; a null
                        // searchedPack never matches.
                        if (packElt == null
                            || !packElt.getElementName().equals(searchedPack))
                            // Does not retain it
                            return;
                    }

                    // If must go to source location :
                    if (pGotoLocation)
                    {
                        // Goes to method
                        gotoMethod(srcMethod);

                        // Gives focus to Eclipse window
                        giveFocusToEclipseWindow(activeWindow.getShell());

                        // "ok" only marks success; callers test it for null.
                        returnValue[0] = "ok";
                    }
                    // Else previews method
                    else
                    {
                        // The preview of this match replaces any earlier one.
                        returnValue[0] = previewMethod(srcMethod);
                    }
                }
            }
        };

        // The default participant searches Java sources indexed in the workspace scope.
        SearchParticipant[] searchParticipants = { SearchEngine
            .getDefaultSearchParticipant() };

        SearchEngine searchEngine = new SearchEngine();

        // Searches in all Eclipse workspace
        searchEngine.search(searchPattern, searchParticipants, searchScope,
            searchRequestor, null);

        // search returns only after all matches are delivered, since it is passed a null progress
        // monitor and runs on this thread, so returnValue is final here.
        return returnValue[0];
    }

    /**
     * Gives focus to Eclipse main window
     * 
     * @param pIDEWindow
     *            current IDE window
     */
    private static void giveFocusToEclipseWindow(Shell pIDEWindow)
    {
        // A null shell, meaning no active window, is skipped.
        if (pIDEWindow == null)
            return;

        // Makes sure to bring Eclipse window to front
        try
        {
            // Separate try blocks let forceFocus still run when forceActive fails.
            pIDEWindow.forceActive();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            pIDEWindow.forceFocus();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * msg is not used. The status message is t.toString(), and there is one ERROR child per frame
     * of t's stack trace.
     */
    private static MultiStatus createMultiStatus(String msg, Throwable t)
    {

        List<Status> childStatuses = new ArrayList<Status>();

        // Children are labelled with the fixed plugin id "com.tortaria.logmx.eclipse".
        for (StackTraceElement stackTrace : t.getStackTrace())
        {
            Status status = new Status(IStatus.ERROR, "com.tortaria.logmx.eclipse",
                stackTrace.toString());
            childStatuses.add(status);
        }

        return new MultiStatus("com.tortaria.logmx.eclipse", IStatus.ERROR,
            childStatuses.toArray(new Status[] {}), t.toString(), t);

    }

    /**
     * Jump to the method in parameter in the Java editor
     */
    private static void gotoMethod(IMember member) throws PartInitException,
        JavaModelException
    {
        // Open an editor for this element
        IEditorPart javaEditor = JavaUI.openInEditor(member);

        // Now select the element within the text editor
        JavaUI.revealInEditor(javaEditor, (IJavaElement) member);
    }

    /**
     * Returns the method text in parameter
     */
    private static SourcePreview previewMethod(IMember member)
        throws PartInitException, JavaModelException
    {
        // Gets source range of the method
        ISourceRange sourceRange = member.getSourceRange();

        // Looks for JavaDoc documentation
        ISourceRange javadocRange = member.getJavadocRange();

        // If there is a JavaDoc documentation, excludes it from the range
        if (javadocRange != null)
            sourceRange = new SourceRange(javadocRange.getOffset() + javadocRange.getLength(),
                sourceRange.getLength() - javadocRange.getLength());

        // Retrieves the text
        IOpenable openable = member.getOpenable();

        // If opened object was found
        if (openable != null)
        {
            // Gets the buffer of the opened object
            IBuffer buffer = openable.getBuffer();

            // If buffer was retrieved, uses it
            if (buffer != null)
                // Gets method text
                return new SourcePreview(true,
                    buffer.getText(sourceRange.getOffset(), sourceRange.getLength()), -1);
        }

        // Fallback used when there is no openable or no buffer: the member is opened in an editor
        // and the same range is read from the editor's document.
        SourcePreview sourcePreview = new SourcePreview(
            false,
            // Otherwise opens Eclipse editor with the method
            "", -1);

        IEditorPart javaEditor = JavaUI.openInEditor(member);

        // An editor that is not a text editor leaves ok false, with text "Invalid editor", and
        // that editor is left open.
        if (javaEditor != null && javaEditor instanceof ITextEditor)
        {
            ITextEditor javaTextEditor = (ITextEditor) javaEditor;

            // Retrieves the document of the editor
            IDocument doc = getEditorDocument(javaTextEditor);

            if (doc != null)
            {
                try
                {
                    // ok is set before reading and reset if the range lies outside the document.
                    sourcePreview.ok = true;
                    // Returns the text of the source range
                    sourcePreview.text = doc.get(sourceRange.getOffset(), sourceRange.getLength());
                }
                catch (BadLocationException e)
                {
                    e.printStackTrace();

                    sourcePreview.ok = false;
                    sourcePreview.text = "Unable to fetch source: " + e;
                }

            }

            // Closes the editor if it has no unsaved changes
            if (!javaTextEditor.isDirty())
                javaTextEditor.close(false);

            return sourcePreview;

        }
        else
        {
            sourcePreview.text = "Invalid editor";
        }

        return sourcePreview;
    }

    /**
     * Previews the source file in parameter
     */
    protected SourcePreview previewFile(IFile pFile, int pLineNb)
    {
        try
        {
            // The argument true makes getContents read the file even when the workspace is out of
            // sync with the file system.
            InputStream fileStream = pFile.getContents(true);

            return GotoSourceUtils.previewFile(fileStream, pLineNb);
        }
        catch (Exception e)
        {
            e.printStackTrace();

            // Any read failure becomes an unsuccessful preview instead of an exception.
            return new SourcePreview(false,
                "Error while reading source file: " + e, -1);
        }
    }

    /**
     * Returns the document associated to the editor in parameter
     */
    private static IDocument getEditorDocument(IEditorPart pEditor)
    {
        if (pEditor instanceof ITextEditor)
        {
            ITextEditor ite = (ITextEditor) pEditor;

            // The document comes from the editor's document provider for its current input; this
            // returns null for any editor that is not a text editor.
            return ite.getDocumentProvider().getDocument(ite.getEditorInput());
        }

        return null;
    }

}
