/*
 * Builds the plug-in's preference page as a grid of field editors bound to the plug-in's
 * preference store. The enable checkbox, address and port editors are loaded and saved by JFace
 * under the keys in PreferenceConstants. Around them sit read-only fields that load and store
 * nothing: an empty spacer, a wrapped description and a link that opens its URL. Each field builds
 * its SWT control from inside the FieldEditor constructor, so subclass constructors can adjust
 * that control right after calling super.
 */
package com.tortaria.logmx.gotosource.eclipse.preferences;

import com.tortaria.logmx.gotosource.eclipse.Activator;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Define a JFace ready page for preferences
 */
public class PreferencePage extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage {

	public PreferencePage() {
		super(GRID);
		// The store must be set before the editors are created, since each field editor loads and
		// saves its value through it.
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		setDescription("LogMX GotoSource plug-in settings to communicate with LogMX:");
	}

	// ======================================================================
	// Creates the field editors. Field editors are abstractions of
	// the common GUI blocks needed to manipulate various types
	// of preferences. Each field editor knows how to save and
	// restore itself.
	@Override
	public void createFieldEditors() {
		// An empty text with a 5-pixel top indent serves as a spacer above the editable fields.
		addField(new SimpleTextField("", 5, getFieldEditorParent()));
		addField(new BooleanFieldEditor(PreferenceConstants.PREF_ID_ENABLE_PLUGIN, "&Enable plug-in",
				getFieldEditorParent()));
		addField(new StringFieldEditor(PreferenceConstants.PREF_ID_LISTEN_ADDRESS,
				"Listen on &address:", getFieldEditorParent()));
		// The last argument limits the text to 5 characters, enough for any port up to 65535.
		addField(new IntegerFieldEditor(PreferenceConstants.PREF_ID_LISTEN_PORT,
				"Listen on &port:", getFieldEditorParent(), 5));
		// The 30-pixel top indent sets this description apart from the port field above.
		addField(new SimpleTextField("This plugin \"LogMX GotoSource\" allows LogMX (log analyzer tool) to communicate with Eclipse in order to open Java source files directly from LogMX: "
				+ "when LogMX detects a Java stack trace in a log entry, it creates a link for each stack trace line so that "
				+ "when this link is clicked, running instance of Eclipse  opens the corresponding stack trace Java element at the right line. "
				+ "Also, simply hovering this link with the mouse will show the source directly from LogMX. "
				+ "You can read more here:", 30,
				getFieldEditorParent()));
		addField(new LinkField("http://www.product-site.example/ide-plugins#eclipse",
				getFieldEditorParent()));
	}

	@Override
	public void init(IWorkbench workbench) {
	}

	// ======================================================================
	/** ReadOnlyField: Place holder to hold a Text in our preference page */
	private abstract class ReadOnlyField extends FieldEditor {

		/**
		 * The name is passed to FieldEditor as a preference key, but with empty load and store
		 * methods no value is ever read or written under it.
		 */
		public ReadOnlyField(String name, String label, Composite p) {
			super(name, label, p);
		}

		@Override
		public int getNumberOfControls() {
			return 1;
		}

		@Override
		protected void doLoad() {
			// Nothing to do
		}

		@Override
		protected void doLoadDefault() {
			// Nothing to do
		}

		@Override
		protected void doStore() {
			// Nothing to do
		}

	}

	/** SimpleTextField */
	private class SimpleTextField extends ReadOnlyField {

		private Text text;

		public SimpleTextField(String value, int pTopMargin,
				Composite p) {
			// FieldEditor's constructor calls doFillIntoGrid, so text already exists when super
			// returns; the field has no initializer, so that assignment is not reset afterwards.
			super("text", value, p);
			if (this.text != null) {
				((GridData) text.getLayoutData()).verticalIndent = pTopMargin;
			}
		}

		@Override
		protected void adjustForNumColumns(int numColumns) {
			((GridData) text.getLayoutData()).horizontalSpan = numColumns;
		}

		@Override
		protected void doFillIntoGrid(Composite parent, int numColumns) {
			// Read-only and wrapping, so a long label shows as a paragraph the user cannot edit.
			text = new Text(parent, SWT.MULTI | SWT.WRAP
					| SWT.READ_ONLY);
			text.setText(getLabelText());
			GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
			gridData.horizontalSpan = numColumns;
			// The 300-pixel width hint lets the text wrap instead of stretching the page to its
			// longest line.
			gridData.widthHint = 300;
			text.setLayoutData(gridData);
		}
	}

	/** LinkField */
	private class LinkField extends ReadOnlyField {

		private Link link;

		public LinkField(final String pURL, Composite pParent) {
			// As in SimpleTextField, the link control exists once super returns, so the listener
			// can be attached here.
			super("link", pURL, pParent);
			if (link != null) {
				link.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// Opens the URL with the program the operating system associates with it.
						Program.launch(pURL);
					}
				});
			}
		}

		@Override
		protected void adjustForNumColumns(int numColumns) {
			((GridData) link.getLayoutData()).horizontalSpan = numColumns;
		}

		@Override
		protected void doFillIntoGrid(Composite parent, int numColumns) {
			link = new Link(parent, SWT.NONE);
			// The anchor tags make the whole label a single clickable hyperlink.
			link.setText("<A>" + getLabelText() + "</A>");
			GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
			gridData.horizontalSpan = numColumns;
			link.setLayoutData(gridData);
		}
	}

}
