package ui;

import com.spss.psapi.extensions.common.ExtensionInteractor;
import com.spss.psapi.extensions.common.ManagedSession;
import com.spss.psapi.extensions.common.spi.MessageListener;
import com.spss.psapi.extensions.ui.ExtensionObjectWindowHandle;
import com.spss.psapi.extensions.ui.spi.ExtensionObjectPanel;
import com.spss.psapi.session.SessionException;
import com.spss.psapi.transform.InteractiveOutput;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * GenericInteractionPanel is a JPanel implementing ExtensionObjectPanel,
 * which talks to the extension object's interactor.
 */
public class GenericInteractionPanel extends JPanel implements ExtensionObjectPanel {

    private String panelId = "";
    private ExtensionObjectWindowHandle windowHandle;
    private ManagedSession session;
    private ExtensionInteractor interactor;
    private MessageListener messageListener;
    private JButton submitButton;
    private JTextField requestText;
    private JButton sendButton;
    private JButton receiveButton;
    private JTextField filenameText;
    private JList historyList;
    private JTextArea messageArea;
    private JFileChooser fileChooser;

    /**
     * Icons are cached by name, and only icons that were found are stored, so a missing image is
     * looked up again on every call.
     */
    private final Map<String, Icon> iconMap = new HashMap<String, Icon>(8);

    //
    // *** Constructors ***
    //

    /**
     * Construct a new {@code GenericInteractionPanel} object.
     * <p>
     * Layout, top to bottom: the request field with its Submit button,
     * the file transfer field with its Send and Receive buttons,
     * the command history list and the message area.
     *<p>
     * The list renderer and the button handlers are installed later,
     * once the interactor is available.
     */
    public GenericInteractionPanel() {
        // The layout must be a GridBagLayout because createControls adds every component with
        // GridBagConstraints.
        super( new GridBagLayout() );
        createControls();
    }

    //
    // *** Other ***
    //

    /**
     * Create controls.
     */
    private void createControls() {
        JLabel requestLabel = new JLabel( "Request" );
        requestLabel.setFont( requestLabel.getFont().deriveFont( Font.BOLD ) );
        requestText = new JTextField( 25 );
        submitButton = new JButton( "Submit" );

        JLabel fileTransferLabel = new JLabel( "File Transfer" );
        fileTransferLabel.setFont( fileTransferLabel.getFont().deriveFont( Font.BOLD ) );
        filenameText = new JTextField( 25 );
        sendButton = new JButton( "Send..." );
        receiveButton = new JButton( "Receive..." );

        JLabel historyLabel = new JLabel( "Command History" );
        historyLabel.setFont( historyLabel.getFont().deriveFont( Font.BOLD ) );
        historyList = new JList( new DefaultListModel() );
        JScrollPane historyScroll = new JScrollPane( historyList );

        JLabel messageLabel = new JLabel( "Messages" );
        messageLabel.setFont( messageLabel.getFont().deriveFont( Font.BOLD ) );
        messageArea = new JTextArea( 12, 25 );
        messageArea.setEditable( false );
        JScrollPane messageScroll = new JScrollPane( messageArea );

        fileChooser = new JFileChooser();

        GridBagConstraints constraints;
        Insets minInsets = new Insets( 2, 5, 2, 5 );
        Insets labelInsets = new Insets( 10, 5, 2, 5 );
        Insets messageInsets = new Insets( 2, 5, 5, 5 );
        // y is the current grid row and each add moves it down one row, except that Send and
        // Receive share a row.
        int y = 0;

        // REMAINDER makes a heading span every column, and weightx 1.0 lets it widen with the
        // panel.
        constraints=new GridBagConstraints( 0, y++, GridBagConstraints.REMAINDER, 1, 1.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, minInsets, 0, 0 );
        add( requestLabel, constraints );

        // The text field spans three columns and fills them horizontally, while its button sits
        // alone in column 0 on the next row.
        constraints=new GridBagConstraints( 0, y++, 3, 1, 1.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, minInsets, 0, 0 );
        add( requestText, constraints );

        constraints=new GridBagConstraints( 0, y++, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, minInsets, 0, 0 );
        add( submitButton, constraints );

        constraints = new GridBagConstraints( 0, y++, GridBagConstraints.REMAINDER, 1, 1.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, labelInsets, 0, 0 );
        add( fileTransferLabel, constraints );

        constraints = new GridBagConstraints( 0, y++, 3, 1, 1.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, minInsets, 0, 0 );
        add( filenameText, constraints );

        // y is not advanced here so that the Receive button lands on the same row, in column 1.
        constraints = new GridBagConstraints( 0, y, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, minInsets, 0, 0 );
        add( sendButton, constraints );

        constraints = new GridBagConstraints( 1, y++, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, minInsets, 0, 0 );
        add( receiveButton, constraints );

        constraints = new GridBagConstraints( 0, y++, GridBagConstraints.REMAINDER, 1, 1.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, labelInsets, 0, 0 );
        add( historyLabel, constraints );

        // The history and message areas both have weighty 1.0, so they share any extra vertical
        // space equally.
        constraints = new GridBagConstraints( 0, y++, 3, 1, 1.0, 1.0,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, minInsets, 0, 0 );
        add( historyScroll, constraints );

        constraints = new GridBagConstraints( 0, y++, GridBagConstraints.REMAINDER, 1, 1.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, labelInsets, 0, 0 );
        add( messageLabel, constraints );

        constraints = new GridBagConstraints( 0, y++, 3, 1, 1.0, 1.0,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, messageInsets, 0, 0 );
        add( messageScroll, constraints );

        // The buttons start disabled because no handlers are attached and the interactor is null
        // until initPanel succeeds.
        setCommandsEnabled(false);
    }

    /**
     * Install the button handlers, the message listener and the history list renderer,
     * then enable the buttons. Called once the interactor has been obtained.
     */

    private void configureControls() {

        // Install action handlers to respond to button clicks.

        submitButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doSubmit();
            }
        });
        sendButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doSend();
            }
        });
        receiveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doReceive();
            }
        });

        // Add a broadcast message listener to pick up interactor-initiated messages.

        messageListener = new MessageListener() {
            // The append is posted to the event dispatch thread because Swing components should
            // only be changed there, and this callback is not assumed to run on it.
            public void messageReceived(final String message) {
                // Append on the EDT.
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        messageArea.append(message);
                        messageArea.append("\n");
                    }
                });
            }
        };
        interactor.addMessageListener(messageListener);

        // Configure JList renderer. Displays icons, initialised from URLs relative to this class.

        historyList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // Every element is a HistoryEntry because addToHistory is the only place that
                // fills the model.
                HistoryEntry entry = (HistoryEntry)value;
                // The entry's text is passed instead of the entry itself so the default label
                // shows the text; a null icon clears any icon left over from a previous cell.
                super.getListCellRendererComponent(list, entry.getText(), index, isSelected, cellHasFocus);
                setIcon(GenericInteractionPanel.this.getIcon(entry.getIconName()));
                return this;
            }
        });

        // The buttons are enabled only after all handlers are in place, so a failure earlier in
        // initPanel leaves them disabled.
        setCommandsEnabled(true);
    }

    /**
     * Enable or disable our buttons. This is to prevent the user from starting a fresh request, say,
     * while we're waiting for another one to finish.
     * @param enabled {@code true} to enable the buttons,
     * {@code false} to disable them.
     */
    private void setCommandsEnabled(boolean enabled) {
        submitButton.setEnabled(enabled);
        sendButton.setEnabled(enabled);
        receiveButton.setEnabled(enabled);
    }

    /**
     * Add an entry to the history list of actions we've performed.
     * @param iconName name of the icon to use.
     * @param text description of the request.
     */
    private void addToHistory(String iconName, String text) {
        DefaultListModel model = (DefaultListModel)historyList.getModel();
        model.addElement(new HistoryEntry(iconName, text));
        // After addElement the size is at least 1, so the index is never negative.
        historyList.ensureIndexIsVisible(historyList.getModel().getSize() - 1);
    }

    /**
     * Report an exception to the user.
     * @param message to identify the cause of the entry.
     * @param exception received.
     */
    private void reportException(String message, Exception exception ) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter( sw );
        pw.println( message );
        // The stack trace is written after the message into the same text.
        exception.printStackTrace( pw );

        // Display the stack trace in a dialog.
        final JTextArea ta = new JTextArea( 12, 50 );
        ta.setEditable( false );
        ta.append( sw.toString() );
        // Without this the caret sits at the end of the appended text and the dialog opens
        // scrolled to the bottom.
        ta.setCaretPosition( 0 ); // Force text to start displaying from the beginning.

        // With DEFAULT_OPTION and null options the modal dialog shows a single OK button.
        JOptionPane.showOptionDialog(this, new JScrollPane( ta ), "Exception",
            JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, null, null );
    }

    //
    // *** Supporting GUI methods ***
    //

    /**
     * Get an appropriate icon for a given icon name.
     * @param iconName name of the icon to use, without extension or path. For example, use "add", not "images/add.gif".
     * @return the icon, or {@code null} if not available.
     */
    private Icon getIcon( String iconName ) {
        Icon icon = iconMap.get( iconName );
        if ( icon == null ) {
            // For example "fail" becomes "images/fail.gif", which getResource resolves relative to
            // the package of the runtime class.
            String path = "images/" + iconName + ".gif";
            URL url = this.getClass().getResource( path );
            if ( url != null ) {
                icon = new ImageIcon(url);
                iconMap.put( iconName, icon );
            }
        }
        return icon;
    }

    //
    // *** Our user actions ***
    //

    /**
     * Handle our request.
     */
    private void doSubmit() {
        String requestString = requestText.getText();
        // An empty request is ignored and adds nothing to the history.
        if ( requestString.length() > 0 ) {
            // Disable message delivery during the request.
            interactor.setMessageDeliveryBlocked(true);
            try {
                // This call runs on the event dispatch thread and returns only when the reply
                // arrives.
                String replyString = interactor.request( requestString );
                // The request and its reply are added only on success; a failure adds a single
                // "fail" entry holding the request text.
                addToHistory( "request", requestString );
                addToHistory( "reply", replyString );
                // The text is selected so that the next typing replaces the previous request.
                requestText.selectAll();
            }
            catch (final SessionException exception) {
                interactor.setMessageDeliveryBlocked(false);
                addToHistory( "fail", requestString );
                reportException("Request failed.", exception);
            }
            finally {
                interactor.setMessageDeliveryBlocked(false);
            }
        }
    }

    /**
     * Handle sending the contents of a file to the server.
     */
    private void doSend() {
        final String filename = filenameText.getText();
        // An empty remote name skips the transfer without showing the file dialog.
        if (filename.length() == 0) {
            return;
        }

        // Determine which local file to use.
        fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
        // The dialog is parented to the host window that displays this panel.
        if (fileChooser.showDialog(windowHandle.getWindow(), "Send") != JFileChooser.APPROVE_OPTION) {
            return; // Dialog cancelled.
        }
        final File file = fileChooser.getSelectedFile();

        // Disable our commands temporarily.
        setCommandsEnabled(false);

        // The transfer runs on its own thread so the user interface stays responsive while content
        // is uploaded.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Exception exception = null;
                try {
                    InputStream is = new FileInputStream(file);
                    try {
                        interactor.putContent(filename, is);
                    }
                    finally {
                        is.close();
                    }
                }
                catch (Exception e) {
                    exception = e;
                }
                finally {
                    // The exception is copied into a final variable so the anonymous runnable can
                    // capture it.
                    final Exception failed = exception;
                    // History and dialogs are updated back on the event dispatch thread.
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            setCommandsEnabled(true);
                            // For example "/tmp/a.csv → data.csv", where the right arrow marks a
                            // local-to-server transfer.
                            String text = file.getAbsolutePath() + " \u2192 " + filename;
                            if (failed == null) {
                                addToHistory("send", text);
                            }
                            else {
                                addToHistory("fail", text);
                                reportException( "Transfer to server failed.", failed );
                            }
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * Handle fetching an object from the server.
     */
    private void doReceive() {
        final String filename = filenameText.getText();
        if (filename.length() == 0) {
            return;
        }

        // Determine which local file to use.
        fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
        fileChooser.setSelectedFile(new File(filename));
        if (fileChooser.showDialog(windowHandle.getWindow(), "Receive") != JFileChooser.APPROVE_OPTION) {
            return; // Dialog cancelled.
        }
        final File file = fileChooser.getSelectedFile();

        // Disable our commands temporarily.
        setCommandsEnabled(false);

        Thread thread = new Thread(new Runnable() {
            public void run() {
                Exception exception = null;
                try {
                    // The chosen file is created or truncated before any content is fetched.
                    OutputStream os = new FileOutputStream(file);
                    try {
                        interactor.getContent(filename, os);
                    }
                    finally {
                        os.close();
                    }
                }
                catch (Exception e) {
                    exception = e;
                }
                finally {
                    final Exception failed = exception;
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            setCommandsEnabled(true);
                            // For example "/tmp/a.csv ← data.csv", where the left arrow marks a
                            // server-to-local transfer.
                            String text = file.getAbsolutePath() + " \u2190 " + filename;
                            if (failed == null) {
                                addToHistory("receive", text);
                            }
                            else {
                                addToHistory("fail", text);
                                reportException( "Transfer from server failed.", failed );
                            }
                        }
                    });
                }
            }
        });
        thread.start();
    }

    //
    // *** ExtensionObjectPanel Methods ***
    //

    /**
     * Initialise this panel.
     * @param panelId the id of the initialised panel.
     * @param windowHandle the object that displays this panel.
     * @param session information about the Statistics session.
     */
    public void initPanel(String panelId, ExtensionObjectWindowHandle windowHandle, ManagedSession session) {

        this.panelId = panelId;
        this.windowHandle = windowHandle;
        this.session = session;
        try {
            // The extension object must be an InteractiveOutput whose interactor is an
            // ExtensionInteractor; any exception here is reported and leaves the buttons disabled.
            interactor = (ExtensionInteractor)((InteractiveOutput)windowHandle.getExtensionObject()).getInteractor();
            configureControls();
        }
        catch( Exception cause ) {
            reportException( "The interactor failed to initialise.", cause );
        }
    }

    /**
     * Destroy this panel.
     */
    public void disposePanel() {
        // Stop receiving messages; there is no listener if the interactor failed to initialise.
        if (messageListener != null) {
            interactor.removeMessageListener(messageListener);
        }
    }

    /**
     * Obtain the UI component to display as the user interface for this panel.
     * @return the top-level component containing the UI.
     */
    public JComponent getUIComponent() {
        // The panel itself is the component the host displays.
        return this;
    }

    /**
     * Determine whether this panel can be printed.
     * @return {@code true} if printing supported, {@code false} if printing not supported.
     */
    public boolean isPrintable() {
        return false;
    }

    /**
     * Obtain the component to print.
     * @return {@code null}, since printing is not supported.
     */
    public JComponent getPrintableComponent() {
        return null;
    }

    /**
     * Obtain help for this panel.
     * @return {@code null}, since no help is offered for this panel.
     */
    public Object getHelpReference() {
        return null;
    }

    /**
     * Notify the panel that control values have been applied.
     */
    public void controlValuesApplied() {
        // No implementation required.
    }

    /**
     * Notify the panel that the changes to its control values have been cancelled.
     */
    public void controlValuesReset() {
        // No implementation required.
    }


    public void extensionObjectChanged() {
        // No implementation required; the panel fetches the objects it requires
        // when it is initialised.
    }



    //
    // *** Utility code ***
    //

    /** Maintain a history of our actions. */
    private static class HistoryEntry {
        /**
         * Entries are immutable once added to the history list.
         */
        private final String iconName;
        private final String text;

        /**
         * Maintain details of a history entry.
         * @param iconName name identifying the icon to use.
         * @param text text to display for the entry.
         */
        HistoryEntry (String iconName, String text) {
            this.iconName = iconName;
            this.text = text;
        }

        /**
         * Obtain the name identifying the icon to use.
         * @return the name.
         */
        String getIconName() {
            return this.iconName;
        }

        /**
         * Obtain the text to display for the entry.
         * @return the text.
         */
        String getText() {
            return this.text;
        }
    }
}
