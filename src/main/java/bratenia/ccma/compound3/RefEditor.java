/*
 * Builds one reference card editor: the constructor makes the model, sidebar actions, message
 * panel, frame and info panel, then fills the frame with a File menu, the panel in the centre and
 * the messages below it. setParams shows the window and either opens the launch file or, with no
 * card loaded, starts the create task. stop sends a ClosingTask to the task runner, and dispose
 * releases the panel, then the frame, then the controller. findMenuAction maps the four file
 * command ids to the same tasks the menu and launch use.
 */
package bratenia.ccma.compound3;

import bratenia.ccma.a.c.fade.MessagePanel;
import bratenia.ccma.a.c.window.ClosingTask;
import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.document.command.AutosaveController;
import bratenia.ccma.document.command.DocumentFrame;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.metacompound.Messages;
import bratenia.ccma.metacompound.dialog.NewMetaCompoundTask;
import bratenia.ccma.metacompound.dialog.OpenMetaCompoundTask;
import bratenia.ccma.metacompound.dialog.SaveMetaCompoundTask;
import bratenia.ccma.metacompound.model.MetaCompoundModel;
import bratenia.ccma.sidebar.SidebarActionSet;
import bratenia.ccma.swing.chooser.RememberedDirectory;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

/**
 * The Reference editor module: edits one reference card (metacompound) in a window holding a
 * {@link CompoundInfoPanel}, with New, Open, Save and Save As in its File menu.
 */
public final class RefEditor extends AutosaveController
{
    private final MetaCompoundModel model;
    private final DocumentFrame frame;
    private final CompoundInfoPanel panel;
    private final MessagePanel messages;
    private final SidebarActionSet actions;

    public RefEditor()
    {
        super(ModuleId.REFEDITOR);
        GraphicsThreads.checkGraphicsThread(false);
        // This persister, stored under "refeditor.documentdir.lastused", is the one folder
        // returned by both getCardDirectory and getStructureDirectory.
        setSavePersister(RememberedDirectory.createPersisted("refeditor.documentdir.lastused", null, null));

        model = new MetaCompoundModel(this);
        actions = new SidebarActionSet(this);
        messages = new MessagePanel();
        frame = new DocumentFrame(ModuleId.REFEDITOR, model, "/graphics/icons/libman/32x32/libman.png")
        {
            @Override
            protected void layoutComponents()
            {
                super.layoutComponents();
                // Closing the window runs the same close command as quitting.
                RefEditor.this.stop();
            }
        };
        // The window system's close button neither hides nor disposes the frame, so closing is
        // left to this controller.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        panel = new CompoundInfoPanel(this);

        final JMenu fileMenu = new JMenu(Messages.refEditorFileMenuName$);
        fileMenu.add(new OpenMetaCompoundTask.NewAction(this));
        fileMenu.add(new OpenMetaCompoundTask.OpenAction(this));
        fileMenu.add(new SaveMetaCompoundTask.SaveAction(this));
        fileMenu.add(new SaveMetaCompoundTask.SaveAsAction(this));
        final JMenuBar menuBar = new JMenuBar();
        menuBar.add(fileMenu);
        frame.setJMenuBar(menuBar);
        frame.getContentPane().add(panel, BorderLayout.CENTER);
        frame.getContentPane().add(messages, BorderLayout.SOUTH);
        // Packed after the menu bar and both panels are added, so the window is sized to fit all
        // of them.
        frame.pack();
        installHierarchyListener();
    }

    /**
     * @return the reference card being edited
     */
    public MetaCompoundModel getModel()
    {
        return model;
    }

    /**
     * @return the folder the card choosers start in
     */
    public RememberedDirectory getCardDirectory()
    {
        return getSavePersister();
    }

    /**
     * @return the folder the structure chooser starts in
     */
    public RememberedDirectory getStructureDirectory()
    {
        // Returns the same persister as getCardDirectory, so both choosers share one remembered
        // folder.
        return getSavePersister();
    }

    /**
     * @return the editor window, the parent of its dialogs
     */
    public DocumentFrame getEditorFrame()
    {
        return frame;
    }

    @Override
    public void setParams(final LaunchParams params)
    {
        GraphicsThreads.checkGraphicsThread(true);
        frame.setVisible(true);
        frame.toFront();
        // With no launch file and a card already loaded (model.getFile() is not null), nothing is
        // submitted and the window is only raised.
        if (params != null && params.hasFile())
            submit(new OpenMetaCompoundTask(this, params), false);
        else if (model.getFile() == null)
            submit(OpenMetaCompoundTask.create(this), false);
    }

    @Override
    public void stop()
    {
        // The close goes through the task runner, and the ClosingTask is given a
        // NewMetaCompoundTask with true as its pre-task.
        getTaskRunner().execute(new ClosingTask(this)
        {
            @Override
            protected Command createPreTask(final FrameController controller)
            {
                return new NewMetaCompoundTask(RefEditor.this, true);
            }
        });
    }

    @Override
    public void dispose()
    {
        // The panel is disposed before the frame that holds it, and the controller's own dispose
        // runs last.
        panel.dispose();
        frame.dispose();
        super.dispose();
    }

    public DocumentState getDocumentState()
    {
        return model;
    }

    public DocumentFrame getDocumentFrame()
    {
        return frame;
    }

    /**
     * Despite its name, returns the card model as a DocumentState, not a flag.
     */
    public DocumentState isVisible()
    {
        return getDocumentState();
    }

    /**
     * Returns the editor frame, the same as getDocumentFrame.
     */
    public DocumentFrame getPopupMenu()
    {
        return getDocumentFrame();
    }

    @Override
    public MessagePanel getSidePanel()
    {
        return messages;
    }

    @Override
    public SidebarActionSet getSidebarActions()
    {
        return actions;
    }

    @Override
    protected Command findMenuAction(final String id)
    {
        final Command command;
        // Ids are matched exactly; any other id is left to the superclass. For example,
        // "new-metacompound-command" gives the same create task setParams submits when no file is
        // loaded.
        if (id.equals("new-metacompound-command"))
            command = OpenMetaCompoundTask.create(this);
        else if (id.equals("open-metacompound-command"))
            command = new OpenMetaCompoundTask(this, new LaunchParams());
        else if (id.equals("save-metacompound-command"))
            command = new SaveMetaCompoundTask(this, false);
        else if (id.equals("save-as-metacompound-command"))
            command = new SaveMetaCompoundTask(this, true);
        else
            command = super.findMenuAction(id);
        return command;
    }
}
