/*
 * Shows the license manager as a packed, non-resizable window: a toolbar on top, the license panel
 * in the centre and the application's message panel at the bottom. It uses the application's
 * license model as its document state, and both the menu and the toolbar reuse the shared actions.
 */
package bratenia.ccma.licman;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.swing.NonFloatingToolBar;
import bratenia.ccma.document.command.DocumentFrame;
import bratenia.ccma.license.ui.LicensePanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;

import javax.swing.JFrame;
import javax.swing.SwingConstants;

public class LicManWindow extends DocumentFrame
{
    private final LicManApplication application;
    private final LicManMenuBar menuBar;
    private final LicensePanel mainPanel;
    
    
    /* Constructors */
    
    public LicManWindow(LicManApplication application)
    {
        super(ModuleId.LICMAN, application.getChart(), null);
        this.application = application;
        // With DO_NOTHING_ON_CLOSE, Swing neither hides nor disposes the frame when the user
        // clicks close, so any close handling has to come from elsewhere.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        menuBar = new LicManMenuBar(application);
        mainPanel = new LicensePanel(application);
        
        // Layout runs after the menu bar and license panel are created because it adds both to the
        // frame.
        initListeners();
        setupExtras();
        
        setBoundsKey("licman.window.bounds");
        setPacked(true);
        setResizable(false);
    }
    
    /* Ovverridden methods */

    @Override
    protected String clearContent()
    {
    	// The field is null only while the superclass constructor runs, before it is assigned. In
    	// that case, or when the license has a file, the superclass result is used; for a document
    	// without a file, the current title is kept.
    	return 	(application != null &&
    			 application.getChart().getFile() == null) ?
    			 		getTitle() : super.clearContent();
    }
    
    @Override
    public void dispose()
    {
        menuBar.refresh();

        mainPanel.dispose();

        cleanupExtras();
        
        super.dispose();
    }
    
    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();
        
        application.registerListeners().closeAction.performAction();
    }
    

    /* Private methods */
    
    private void initListeners()
    {
        final Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        setJMenuBar(menuBar);
        contentPane.add(getMessagePanel(), BorderLayout.NORTH);
        contentPane.add(mainPanel, BorderLayout.CENTER);
        contentPane.add(application.getSidePanel(), BorderLayout.SOUTH);
    }
    
    private Component getMessagePanel()
    {
        final LicManActions actions = application.registerListeners();

        // The toolbar holds new, open and save, then undo and redo after a separator. Save-as and
        // close appear only in the menu.
        final NonFloatingToolBar toolBar = new NonFloatingToolBar(SwingConstants.HORIZONTAL);
        toolBar.add(actions.newAction);
        toolBar.add(actions.openAction);
        toolBar.add(actions.saveAction);
        toolBar.addSeparator();
        toolBar.add(actions.undoAction);
        toolBar.add(actions.redoAction);

        return toolBar;
    }
    
    private void setupExtras() {}
    
    private void cleanupExtras() {}
}
