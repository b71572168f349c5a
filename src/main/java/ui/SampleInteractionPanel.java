/*
 * A Swing panel that starts build tasks on a service through an extension interactor and tracks
 * each task's progress in a table, driven by text messages. It downloads each finished task's
 * model text, parses it into input and output columns, and lets the user turn the selected task's
 * model into a classification model output. initPanel must run first: it stores the window handle
 * and session, obtains the interactor, and only then wires the listeners and enables the start
 * button. Messages and worker-thread results are posted back to the event dispatch thread with
 * invokeLater. TaskTableModel rows, found by task id, are the state these paths share.
 */
package ui;

import com.spss.psapi.core.ModelContainer;
import com.spss.psapi.core.ModelFieldRole;
import com.spss.psapi.core.ObjectCreationException;
import com.spss.psapi.data.Column;
import com.spss.psapi.data.DataModelException;
import com.spss.psapi.data.DataModelFactory;
import com.spss.psapi.data.ModelOutputMetadata;
import com.spss.psapi.data.StorageType;
import com.spss.psapi.extensions.common.ExtensionInteractor;
import com.spss.psapi.extensions.common.ManagedSession;
import com.spss.psapi.extensions.common.SessionObjectFactory;
import com.spss.psapi.extensions.common.spi.MessageListener;
import com.spss.psapi.extensions.ui.ExtensionObjectWindowHandle;
import com.spss.psapi.extensions.ui.spi.ExtensionObjectPanel;
import com.spss.psapi.model.ModelType;
import com.spss.psapi.session.SessionException;
import com.spss.psapi.transform.InteractiveOutput;
import com.spss.psapi.transform.ModelOutput;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/*   Main class for the interaction panel. Contains all the UI controls and
 *   handles the interaction operations.
 *
 *   This class implements the ExtensionObjectPanel interface.
 *
 */

public class SampleInteractionPanel extends JPanel implements ExtensionObjectPanel {

    // The menu item for generating the current model is enabled only when a task is selected.
    private static final String GENERATE_MODEL_ACTION = "generateModel";
    /**
     * Set by initPanel; stays empty until then.
     */
    private String panelId = "";
    /**
     * The window handle, session and interactor are null until initPanel runs, and
     * configureControls, setActionEnabled and the task code dereference them.
     */
    private ExtensionObjectWindowHandle windowHandle;
    private ManagedSession session;
    private ExtensionInteractor interactor;
    /**
     * Stays null when the interactor could not be obtained, which disposePanel checks before
     * unregistering.
     */
    private MessageListener messageListener;
    private JButton startButton;
    private JTable taskTable;

    /**
     * The start button is built disabled, so nothing can be sent before initPanel supplies an
     * interactor.
     */
    public SampleInteractionPanel() {
        super(new GridBagLayout());
        createControls();
    }

    private void createControls() {
        startButton = new JButton("Start Build Task");
        JLabel label = new JLabel("Build Tasks");
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        taskTable = new JTable(new TaskTableModel());
        JScrollPane scrollPane = new JScrollPane(taskTable);
        // Incremented after each add, so the button, the heading and the table land on grid rows
        // 0, 1 and 2.
        int row = 0;
        Insets minInsets = new Insets(2, 5, 2, 5);
        Insets topInsets = new Insets(10, 5, 2, 5);
        Insets bottomInsets = new Insets(2, 5, 5, 5);
        add(startButton, new GridBagConstraints(0, row++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, minInsets, 0, 0));
        // A gridwidth of 0 is GridBagConstraints.REMAINDER, so the heading spans the rest of its
        // row.
        add(label, new GridBagConstraints(0, row++, 0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, topInsets, 0, 0));
        // Weight 1.0 on both axes with BOTH fill gives all extra panel space to the task table.
        add(scrollPane, new GridBagConstraints(0, row++, 3, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, bottomInsets, 0, 0));
        setCommandsEnabled(false);
    }

    /**
     * Called only from initPanel, after the interactor has been assigned, because the message
     * listener is registered on it here.
     */
    private void configureControls() {
        startButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                doStartBuildTask();
            }
        });
        messageListener = new MessageListener() {

            @Override
            public void messageReceived(final String message) {
                // Use invokeLater because the messages will be delivered on another thread.
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        updateTaskStatus(message);
                    }
                });
            }
        };
        interactor.addMessageListener(messageListener);
        ListSelectionModel lsm = taskTable.getSelectionModel();
        // Single selection lets getSelectedRow name exactly one task for doGenerateModel.
        lsm.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        lsm.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Enable the menu item for generating a model when a row in the table is selected.
                setActionEnabled(GENERATE_MODEL_ACTION, taskTable.getSelectedRow() >= 0);
            }
        });
        // Start with the generate model action disabled.
        setActionEnabled(GENERATE_MODEL_ACTION, false);
        // Enabled only once the listener is registered, so no task can start before its messages
        // can be received.
        setCommandsEnabled(true);
    }

    private void setCommandsEnabled(boolean val) {
        startButton.setEnabled(val);
    }

    /**
     * When the handle returns no action for the id, the call does nothing.
     */
    private void setActionEnabled(String actionId, boolean val) {
        Action action = windowHandle.getExtensionAction(actionId);
        if (action != null) {
            action.setEnabled(val);
        }
    }

    /**
     * Writes the message and the full stack trace into a read-only 12-row, 50-column text area and
     * shows it in a modal error dialog.
     */
    private void reportException(String msg, Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println(msg);
        e.printStackTrace(pw);
        JTextArea textArea = new JTextArea(12, 50);
        textArea.setEditable(false);
        textArea.append(sw.toString());
        // Moves the caret back to the start so the dialog opens at the message rather than at the
        // end of the trace.
        textArea.setCaretPosition(0);
        JOptionPane.showOptionDialog(this,
                new JScrollPane(textArea),
                "Exception",
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.ERROR_MESSAGE,
                null,
                null,
                null);
    }

    /**
     * Runs on the event dispatch thread via the message listener. For example,
     * "Task:7;progress:40" splits into "Task:7" and "progress:40", giving task id "7" and status
     * "40%". Messages without the prefix or without a ';' are dropped, and progress or finish
     * messages for ids with no row are ignored.
     */
    private void updateTaskStatus(String message) {
        /*
         * Message has the form:
         * "Task:<taskid>;<response>"
         * where response is one of:
         *      started
         *      progress:<percentage>
         *      finished
         */
        if (!message.startsWith("Task:")) {
            return;
        }
        String[] parts = message.split(";");
        if (parts.length < 2) {
            return;
        }
        TaskTableModel tableModel = (TaskTableModel)taskTable.getModel();
        String taskId = parts[0].substring("Task:".length());
        String response = parts[1];
        if (response.equals("started")) {
            // There is no duplicate check; a repeated "started" adds a second row, and findTask
            // only ever returns the first.
            tableModel.addTask(new Task(taskId));
        } else if (response.startsWith("progress:")) {
            int row = tableModel.findTask(taskId);
            if (row >= 0) {
                Task task = tableModel.getTask(row);
                task.setStatus(response.substring("progress:".length()) + "%");
                tableModel.taskStatusChanged(row);
            }
        } else if (response.equals("finished")) {
            int row = tableModel.findTask(taskId);
            if (row >= 0) {
                Task task = tableModel.getTask(row);
                task.setStatus("100%");
                tableModel.taskStatusChanged(row);
                // The row shows "100%" while the model is fetched; taskCompleted or taskFailed
                // later replaces that with "ok" or "failed".
                transferModel(taskId);
            }
        }
    }
    
    /**
     * Called from the transfer thread, so the table update and the re-enabling of the start button
     * are posted to the event dispatch thread.
     */
    private void taskCompleted(final String id, final Model model) {
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                setCommandsEnabled(true);
                TaskTableModel tableModel = (TaskTableModel)taskTable.getModel();
                int row = tableModel.findTask(id);
                if (row >= 0) {
                    Task task = tableModel.getTask(row);
                    task.setStatus("ok");
                    task.setModel(model);
                    tableModel.taskStatusChanged(row);
                }
            }
        });
    }

    /**
     * The single checked type for any failure while reading or parsing model text.
     */
    private static class ModelFormatException extends Exception {

        public ModelFormatException(Throwable cause) {
            super(cause);
        }
    }

    /*   The model is parsed from its text representation. This results in a
     *   set of columns.
     *
     *   For the inputs of the model, we just create columns in the "set"
     *   format.
     *
     *   For the outputs of the model, we create two model output columns:
     *   the predicted value and its probability.
     *
     */
    private static class Model {

        private final String name;
        private final String text;
        /**
         * Accuracy and both column arrays keep these defaults only until parse succeeds; the
         * constructor throws otherwise.
         */
        private Double accuracy = 0.0;
        private Column[] outputs = new Column[0];
        private Column[] inputs = new Column[0];

        /**
         * Any RuntimeException from parsing, such as a bad number or a missing separator, is
         * wrapped so callers handle only ModelFormatException.
         */
        Model(String name, String text, DataModelFactory columnFactory) throws ModelFormatException {
            this.name = name;
            this.text = text;
            try {
                parse(text, columnFactory);
            } catch (RuntimeException e) {
                throw new ModelFormatException(e);
            }
        }

        String getName() {
            return name;
        }

        Column[] getOutputs() {
            return outputs;
        }

        Column[] getInputs() {
            return inputs;
        }

        String getText() {
            return text;
        }

        /* Return the accuracy of the model.
         */
        Double getAccuracy() {
            return accuracy;
        }

        /**
         * The text is read line by line: accuracy, a column count that includes the response, the
         * response column block, then count minus one input blocks. For example, "0.85", "3", then
         * three blocks give accuracy 0.85, one response and two inputs.
         */
        private void parse(String text, DataModelFactory columnFactory) throws ModelFormatException {
            BufferedReader reader = new BufferedReader(new StringReader(text));
            // accuracy
            String accuracyStr = getLine(reader);
            accuracy = Double.valueOf(accuracyStr);
            // number of columns (inputs and response)
            String countStr = getLine(reader);
            int ncols = Integer.parseInt(countStr);
            // response column
            Column response = parseColumn(reader, columnFactory);
            // Both output columns are built from the single response column: the predicted value
            // and its probability.
            outputs = new Column[2];
            outputs[0] = createModelOutputColumn(response, ModelFieldRole.PREDICTED_VALUE, columnFactory);
            outputs[1] = createModelOutputColumn(response, ModelFieldRole.PROBABILITY, columnFactory);
            // inputs
            ncols -= 1;
            inputs = new Column[ncols];
            for (int i = 0; i < ncols; i++) {
                inputs[i] = parseColumn(reader, columnFactory);
            }
        }

        /**
         * A column block is a name line, an attribute line, then one line per level. In the
         * attribute line the first character selects the storage type, the character at index 1 is
         * skipped, and the rest is the level count.
         */
        private Column parseColumn(BufferedReader reader, DataModelFactory columnFactory) throws ModelFormatException {
            // name
            String name = getLine(reader);
            // get storage type and number of levels of set
            String attStr = getLine(reader);
            StorageType storageType;

            // Digit 1 gives INTEGER and 2 gives REAL; any other digit falls back to STRING, and a
            // non-digit throws NumberFormatException.
            switch (Integer.parseInt(attStr.substring(0, 1))) {
                case 1:
                    storageType = StorageType.INTEGER;
                    break;
                case 2:
                    storageType = StorageType.REAL;
                    break;
                default:
                    storageType = StorageType.STRING;
                    break;
            }
            // The count must be a plain integer; for example, an attribute line "2 4" means REAL
            // storage followed by four level lines.
            int nlevels = Integer.parseInt(attStr.substring(2));
            Object[] levels = new Object[nlevels];
            for (int i = 0; i < nlevels; i++) {
                String val = getLine(reader);
                // Each level is converted to the column's storage type, so a non-numeric level in
                // an INTEGER or REAL column fails the whole parse.
                if(storageType == StorageType.INTEGER)
                    levels[i] = Integer.valueOf(val);
                else if(storageType == StorageType.REAL)
                    levels[i] = Double.valueOf(val);
                else
                    levels[i] = val;
            }
            return columnFactory.createSetColumn(name, "", storageType, levels);
        }

        /**
         * A null from readLine means the text ended early; it is turned into an EOFException cause
         * so a truncated model fails instead of yielding null fields.
         */
        private String getLine(BufferedReader reader) throws ModelFormatException {
            String result = null;
            try {
                result = reader.readLine();
            } catch (IOException e) {
                throw new ModelFormatException(e);
            }
            if (result == null) {
                throw new ModelFormatException(new EOFException());
            }
            return result;
        }

        /**
         * Both outputs share metadata naming the response column. The predicted value reuses the
         * response column as its type with the "$I" prefix, and the probability uses a REAL range
         * column from 0.0 to 1.0 with the "$IP" prefix.
         */
        private Column createModelOutputColumn(Column responseColumn, ModelFieldRole role, DataModelFactory columnFactory) throws ModelFormatException {
            try {
                ModelOutputMetadata metadata = columnFactory.createModelOutputMetadata(role, responseColumn.getColumnName(), null, null, null);

                Column result;
                if(role == ModelFieldRole.PREDICTED_VALUE)
                    result = columnFactory.createModelOutputColumn("$I", responseColumn.getColumnName(), responseColumn, metadata);
                else {
                    Column c = columnFactory.createRangeColumn(responseColumn.getColumnName(), "", StorageType.REAL, 0.0, 1.0);
                    result = columnFactory.createModelOutputColumn("$IP", responseColumn.getColumnName(), c, metadata);
                }
                return result;
            } catch (DataModelException e) {
                throw new ModelFormatException(e);
            }
        }
    }

    /**
     * Called from the transfer thread; it marks the row "failed", re-enables the start button and
     * reports the exception, all on the event dispatch thread.
     */
    private void taskFailed(final String taskId, final Exception exn) {
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                setCommandsEnabled(true);
                TaskTableModel tableModel = (TaskTableModel)taskTable.getModel();
                int row = tableModel.findTask(taskId);
                if(row >= 0) {
                    Task task = tableModel.getTask(row);
                    task.setStatus("failed");
                    tableModel.taskStatusChanged(row);
                }
                reportException("Task (" + taskId + ") failed", exn);
            }
        });
    }

    /*   Note: the file transfer code runs on a thread separate from
     *   the EDT.
     *
     */
    private void transferModel(final String taskId) {
        // Disabled for the whole download; whichever transfer finishes first turns it back on.
        setCommandsEnabled(false);
        // One thread per finished task. For task "7" it reads "model7.txt" through the interactor
        // and names the parsed model "model_7".
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String fileName = "model" + taskId + ".txt";
                    String content = interactor.getContentAsUTF8(fileName);
                    Model model = new Model("model_" + taskId, content, session.getDataModelFactory());
                    taskCompleted(taskId, model);
                } catch (Exception exn) {
                    taskFailed(taskId, exn);
                }
            }
        });
        thread.start();
    }

    /**
     * Start a build task request using the interaction interface.
     */
    private void doStartBuildTask() {
        // The service replies asynchronously with "Task:<id>;started" and later messages, which
        // add and update rows through updateTaskStatus.
        try {
            // Send the request to the service side, using defaults for the request type
            // and content encoding.
            interactor.request("start");
        } catch (SessionException exn) {
            interactor.setMessageDeliveryBlocked(false);
            reportException("Request failed.", exn);
        } finally {
            // Message delivery is unblocked whether or not the request succeeded.
            interactor.setMessageDeliveryBlocked(false);
        }
    }

    /**
     * Works only for a selected task whose model has arrived, that is, after taskCompleted;
     * otherwise it returns silently.
     */
    private void doGenerateModel() {
        int row = taskTable.getSelectedRow();
        if (row < 0) {
            return;
        }
        TaskTableModel tableModel = (TaskTableModel)taskTable.getModel();
        Model model = tableModel.getTask(row).getModel();
        if (model == null) {
            return;
        }
        SessionObjectFactory sessionObjectFactory = session.getSessionObjectFactory();
        // Packs the model text with its parsed input and output columns as a classification model.
        ModelContainer modelContainer = sessionObjectFactory.createModelContainer("modelType", model.getName(), model.getText(), model.getInputs(), model.getOutputs(), ModelType.CLASSIFICATION);
        try {
            ModelOutput output = sessionObjectFactory.createExtensionModelOutput("spss.interaction", "interaction.model", model.getName(), modelContainer, null);
            // On success the output is handed to the session's model output manager; creation
            // failures are shown in the error dialog.
            session.getModelOutputManager().addModelOutput(output, null);
        } catch (ObjectCreationException exn) {
            reportException("Model generation failed", exn);
            return;
        }
    }

    // This method is called when the user selects one of our presentation menu items.
    void handleAction(String actionId) {
        // Any other action id is ignored.
        if (actionId.equals(GENERATE_MODEL_ACTION)) {
            doGenerateModel();
        }
    }

    /*
     * Implementation of the ExtensionObjectPanel interface.
     */
    @Override
    public void initPanel(String id, ExtensionObjectWindowHandle windowHandle, ManagedSession session) {
        // These fields must be set before configureControls runs, since it uses the interactor and
        // the window handle.
        this.panelId = id;
        this.windowHandle = windowHandle;
        this.session = session;
        try {
            // The casts assume the extension object is an InteractiveOutput whose interactor is an
            // ExtensionInteractor. Any failure here leaves the start button disabled and
            // messageListener null.
            interactor = (ExtensionInteractor)((InteractiveOutput) windowHandle.getExtensionObject()).getInteractor();
            configureControls();
        } catch (Exception exn) {
            reportException("The interactor failed to initialise.", exn);
        }
    }

    @Override
    public void disposePanel() {
        // Stop receiving task messages; there is no listener if the interactor failed to initialise.
        if (messageListener != null) {
            // Unregisters so that task messages arriving after disposal no longer reach this
            // panel.
            interactor.removeMessageListener(messageListener);
        }
    }

    @Override
    public JComponent getUIComponent() {
        // The panel itself is the component the host displays.
        return this;
    }

    @Override
    public boolean isPrintable() {
        // Printing is not supported, so there is no printable component.
        return false;
    }

    @Override
    public JComponent getPrintableComponent() {
        return null;
    }

    @Override
    public Object getHelpReference() {
        return null;
    }

    /**
     * Control changes, resets and extension object changes need no handling here.
     */
    @Override
    public void controlValuesApplied() {
    }

    @Override
    public void controlValuesReset() {
    }

    @Override
    public void extensionObjectChanged() {
    }

    /**
     * One table row. Its status text moves from "0%" through "N%" and "100%" to "ok" or "failed",
     * and the model is null until taskCompleted sets it.
     */
    private static class Task {

        private final String id;
        private String status;
        private Model model;

        Task(String id) {
            this.id = id;
            status = "0%";
        }

        String getId() {
            return id;
        }

        String getStatus() {
            return status;
        }

        void setStatus(String status) {
            this.status = status;
        }

        Model getModel() {
            return model;
        }

        void setModel(Model model) {
            this.model = model;
        }

        Double getAccuracy() {
            // Null until a model exists, so the accuracy cell stays empty for unfinished or failed
            // tasks.
            return model != null ? model.getAccuracy() : null;
        }
    }

    /**
     * Holds the tasks in arrival order; row index equals list index, and changes are reported
     * through the fire methods so the JTable repaints.
     */
    private static class TaskTableModel extends AbstractTableModel {

        private static final String[] columnNames = new String[]{"ID", "Status", "Accuracy"};
        private final List<Task> tasks = new ArrayList<Task>();

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public String getColumnName(int ix) {
            return columnNames[ix];
        }

        @Override
        public int getRowCount() {
            return tasks.size();
        }

        @Override
        public Object getValueAt(int row, int col) {
            Task task = tasks.get(row);
            // Columns 0, 1 and 2 show the id, the status text and the accuracy; other indexes give
            // null.
            switch (col) {
                case 0:
                    return task.getId();
                case 1:
                    return task.getStatus();
                case 2:
                    return task.getAccuracy();
                default:
                    return null;
            }
        }

        Task getTask(int ix) {
            return tasks.get(ix);
        }

        // Return the index of the row containing the given task.
        int findTask(String id) {
            // Linear search that returns the first row with an equal id, or -1 when none matches.
            for (int i = 0; i < tasks.size(); i++) {
                if (tasks.get(i).getId().equals(id)) {
                    return i;
                }
            }
            return -1;
        }

        void addTask(Task task) {
            tasks.add(task);
            // Only the newly appended last row is reported as inserted.
            fireTableRowsInserted(tasks.size() - 1, tasks.size() - 1);
        }

        void taskStatusChanged(int row) {
            // Callers change a Task in place, then call this so the table redraws that single row.
            fireTableRowsUpdated(row, row);
        }
    }
}
