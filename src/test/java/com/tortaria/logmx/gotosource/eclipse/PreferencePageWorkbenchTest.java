/*
 * Opens the plug-in's preference page in a non-blocking dialog, edits its fields through SWT
 * events, and checks by connecting to ports whether the saved values move or stop the listener.
 * Controls are found by their visible text. After each test, restore sets enabled and the shared
 * port back and waits until that port accepts connections again, so the tests do not depend on
 * their order.
 */
package com.tortaria.logmx.gotosource.eclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.Consumer;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.tortaria.logmx.gotosource.eclipse.util.UndoableTimerTask;

/** The plug-in's page in Window > Preferences, and the listener restarts its saved values cause. */
class PreferencePageWorkbenchTest
{

    private static final int PORT = GotoSourceWorkbenchTest.PORT;

    private PreferenceDialog dialog;

    /** Opens the preferences dialog on the plug-in's page, then runs pAction on it. */
    private void onPage(Consumer<PreferencePage> pAction)
    {
        Display.getDefault().syncExec(() -> {
            // The id picks the plug-in's page. Turning off blockOnOpen keeps open() from running a
            // modal loop inside syncExec, so the action can run on the page straight away.
            dialog = PreferencesUtil.createPreferenceDialogOn(
                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                "com.tortaria.logmx.eclipse.preferences", null, null);
            dialog.setBlockOnOpen(false);
            dialog.open();
            pAction.accept((PreferencePage) dialog.getSelectedPage());
        });
    }

    /** The control of that type beside (or being) the one showing pText. */
    @SuppressWarnings("unchecked")
    private <T extends Control> T control(Class<T> pType, String pText)
    {
        return (T) find(dialog.getShell(), pType, pText);
    }

    /**
     * Depth-first search: a Button with exactly that text, or a Link containing it, is returned
     * itself, while a Label with that text yields its next sibling, the field beside it; a match
     * from a nested Composite is kept only when it has the wanted type.
     */
    private static Control find(Composite pParent, Class<?> pType, String pText)
    {
        Control[] children = pParent.getChildren();
        for (int i = 0; i < children.length; i++)
        {
            Control c = children[i];
            if (c instanceof Button && pText.equals(((Button) c).getText())
                || c instanceof Link && ((Link) c).getText().contains(pText))
                return c;
            if (c instanceof Label && pText.equals(((Label) c).getText()))
                return children[i + 1];
            Control found = c instanceof Composite ? find((Composite) c, pType, pText) : null;
            if (found != null && pType.isInstance(found))
                return found;
        }
        return null;
    }

    private void press(String pButton)
    {
        // Changing a widget from code fires no events, so Selection is sent by hand to run the
        // button's listeners.
        control(Button.class, pButton).notifyListeners(SWT.Selection, new Event());
    }

    private static boolean listening(int pPort)
    {
        // A successful connect counts as listening, and any IOException, such as a refused
        // connection, counts as not listening.
        try (Socket s = new Socket("127.0.0.1", pPort))
        {
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    @AfterEach
    void restore() throws Exception
    {
        Display.getDefault().syncExec(() -> {
            // getShell is null once the dialog has been closed, for instance by Apply and Close,
            // so only a dialog that is still open gets closed.
            if (dialog.getShell() != null)
                dialog.close();
            IPreferenceStore store = Activator.getDefault().getPreferenceStore();
            // Writing the defaults back is expected to bring the listener back on PORT, and the
            // await below holds the next test until it does.
            store.setValue("enabled", true);
            store.setValue("listenPort", PORT);
        });
        GotoSourceWorkbenchTest.await(() -> listening(PORT));
    }

    @Test
    void pageOpensWithItsFields()
    {
        onPage(page -> {
            assertTrue(control(Button.class, "&Enable plug-in").getSelection());
            assertEquals("127.0.0.1", control(Text.class, "Listen on &address:").getText());
            assertEquals("4999", control(Text.class, "Listen on &port:").getText());
            assertTrue(page.getDescription().startsWith("LogMX GotoSource plug-in settings"));
            assertTrue(control(Link.class, "ide-plugins#eclipse") != null);
        });
    }

    @Test
    void savedPortIsListenedOnAndOldPortFreed() throws Exception
    {
        int newPort;
        // Port 0 lets the system choose a free port, which is released at once so the page can
        // save it.
        try (ServerSocket s = new ServerSocket(0))
        {
            newPort = s.getLocalPort();
        }
        String port = String.valueOf(newPort);
        onPage(page -> {
            control(Text.class, "Listen on &port:").setText(port);
            press("Apply and Close");
        });
        // The old port must stop accepting connections, which shows the previous listener was
        // closed rather than left running.
        GotoSourceWorkbenchTest.await(() -> listening(newPort) && !listening(PORT));
    }

    @Test
    void savedPortsAreListenedOnBesideAnotherTimer() throws Exception
    {
        // Two port changes in a row are made after another UndoableTimerTask has been created, and
        // each save is expected to take effect.
        new UndoableTimerTask(1000L, "Other", () -> {});
        savedPortIsListenedOnAndOldPortFreed();
        savedPortIsListenedOnAndOldPortFreed();
    }

    @Test
    void disablingStopsListener() throws Exception
    {
        onPage(page -> {
            Button enable = control(Button.class, "&Enable plug-in");
            // setSelection fires no listeners, so the Selection event is sent to let the page
            // react to the unchecked box.
            enable.setSelection(false);
            enable.notifyListeners(SWT.Selection, new Event());
            press("Apply and Close");
        });
        GotoSourceWorkbenchTest.await(() -> !listening(PORT));
    }

    @Test
    void invalidPortIsRefused()
    {
        onPage(page -> {
            // "abc" is not a port, so the page is expected to turn invalid and disable Apply and
            // Close.
            control(Text.class, "Listen on &port:").setText("abc");
            assertFalse(page.isValid());
            assertFalse(control(Button.class, "Apply and Close").isEnabled());
        });
    }

}
