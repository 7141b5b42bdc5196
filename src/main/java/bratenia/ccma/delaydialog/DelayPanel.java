package bratenia.ccma.delaydialog;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.ui.CursorFactory;
import bratenia.ccma.swing.MinWidthButton;
import bratenia.util.GuiUtils;
import bratenia.util.ImageUtils;
import bratenia.util.Platform;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.ratio.Latch;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This is the primary UI used by DelayDialog (glass pane version or non-glass pane version).
 */
class DelayPanel extends JPanel
{
	private final DelayDialog dialog;
	private final JLabel messageLabel;
	private final JLabel errorLabel;
	private final JProgressBar progressBar;
	private final JPanel contentPanel;
	private final MinWidthButton cancelButton;
	private final KeyEventDispatcher escapeDispatcher = new FocusKeyDispatcher();

	private boolean padded = false;

	private ChangeListener stateListener;
	private ActionListener cancelListener;
	private HierarchyListener hierarchyListener;

	DelayPanel( final DelayDialog dialog )
	{
		super();

		if ( dialog == null ) {
			throw new IllegalArgumentException();
		}

		// attributes  (which are also used in the construction methods themselves)
		this.dialog = dialog;

		// build any JComponents which will be accessed later
		messageLabel = new JLabel( " " );
		// Placeholder text; setMessage replaces it during construction.
		errorLabel = new JLabel( "ERROR" );
		// the progressBar painting is overridden for the Mac
		progressBar = new JProgressBar()
		{
			@Override
			protected void paintComponent( Graphics gr )
			{
				super.paintComponent( gr );
				if ( Platform.isMac() ) {
					// clears a one pixel column at each end if this is a Mac ...
					Graphics2D g2d = (Graphics2D) gr;
					g2d.clearRect( 0, 0, 1, getHeight() );
					g2d.clearRect( getWidth() - 1, 0, 1, getHeight() );
				}
			}
		};
		contentPanel = new JPanel( new GridBagLayout() );
		cancelButton = new MinWidthButton( "***ERROR***" );

		buildLayout();
		installListeners();
	}

	// ========================================================================================
	//   CONSTRUCTION METHOD(s)
	// ========================================================================================

	void release()
	{
		removeListeners();
	}

	void setErrorText( final String message )
	{
		errorLabel.setText( message );
	}

	void setPadded( final boolean mode )
	{
		if ( padded != mode ) {
			padded = mode;
			if ( padded ) {
				// extra padding is needed ...
				Dimension dim = contentPanel.getPreferredSize();
				// Adds 16 px per axis for the glow drawn around the content panel in
				// paintComponent.
				dim.width += 16;
				dim.height += 16;
				setPreferredSize( dim );
			}
			else {
				// clear preferred size so one is calculated by the layout
				setPreferredSize( null );
			}
			repaint();
		}
	}

	void setIndeterminate( boolean mode )
	{
		GraphicsThreads.checkGraphicsThread( true );

		// the flag is passed to the progress bar inverted
		progressBar.setIndeterminate( !mode );
	}

	// ========================================================================================
	//   OVERRIDDEN METHOD(s)
	// ========================================================================================

	@Override
	public void setVisible( boolean visible )
	{
		// Focus goes to the cancel button when a monitor exists, otherwise to the panel, which
		// swallows keys.
		super.setVisible( visible );
		if ( dialog.getMonitor() != null ) {
			cancelButton.requestFocusInWindow();
		}
		else {
			requestFocusInWindow();
		}
	}

	@Override
	protected void processKeyEvent( KeyEvent evt )
	{
		// Shutoff the keyboard ...  (affects tab keys, etc ...)
		evt.consume();
		super.processKeyEvent( evt );
	}

	@Override
	protected void paintComponent( Graphics gr )
	{
		if ( padded ) {
			Graphics2D g2d = (Graphics2D) gr;
			Dimension contentSize = contentPanel.getSize();
			// Draws a filled shape the size of the content panel and blurs it into a 6 px black
			// glow, offset 2 px down and right as a drop shadow.
			BufferedImage tmp = new BufferedImage( contentSize.width, contentSize.height, BufferedImage.TYPE_INT_ARGB );
			tmp.getGraphics().fillRect( 0, 0, contentSize.width, contentSize.height );
			BufferedImage img = ImageUtils.createGlow( tmp, 6, 0.7f, Color.BLACK );

			// draw it at position based on that of the contentPanel
			Point loc = contentPanel.getLocation();
			g2d.drawImage( img, (loc.x - 6) + 2, (loc.y - 6) + 2, this );
		}
		super.paintComponent( gr );
	}

	// ========================================================================================
	//   CONCRETE HANDLER METHOD(s)
	// ========================================================================================

	private void buildLayout()
	{
		final Insets noInsets = new Insets( 0, 0, 0, 0 );
		final boolean cancelable = dialog.getCancelMode() != DelayDialog.CancelOption.NONE;

		setLayout( new GridBagLayout() );
		GridBagConstraints constraints = new GridBagConstraints();

		// configure attributes (for things which need configuration)
		contentPanel.setBorder( BorderFactory.createLineBorder( UIManager.getColor( "Separator.foreground" ).darker(), 1 ) );
		contentPanel.setOpaque( true );

		// attach the icon
		JLabel icon = new JLabel( dialog.getIcon() );
		icon.putClientProperty( "Quaqua.Component.visualMargin", noInsets );
		constraints.insets = new Insets( 15, 15, 0, 0 );
		constraints.gridheight = 3;
		contentPanel.add( icon, constraints );
		constraints.gridheight = 1;

		// attach the error label
		constraints.insets = new Insets( 15, 15, 6, 20 );
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.anchor = GridBagConstraints.WEST;
		errorLabel.putClientProperty( "Quaqua.Component.visualMargin", noInsets );
		contentPanel.add( errorLabel, constraints );

		// attach the progress bar & its label
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.gridx = 1;
		constraints.insets = new Insets( 0, 15, 0, 20 );
		constraints.weightx = 1.0;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		// fixed width for the progress bar
		Dimension dim = progressBar.getPreferredSize();
		dim.width = 225;
		progressBar.setPreferredSize( dim );
		progressBar.setMinimumSize( dim );
		progressBar.setMinimum( 0 );
		// A range of 0..1000 matches the progress value times 1000; e.g. 0.4567 shows as 457.
		progressBar.setMaximum( 1000 );
		progressBar.setValue( 0 );
		// The panel's flag is passed inverted, matching setIndeterminate above.
		progressBar.setIndeterminate( !dialog.isIndeterminate() );
		progressBar.putClientProperty( "Quaqua.Component.visualMargin", noInsets );
		contentPanel.add( progressBar, constraints );

		// add the message label
		constraints.gridwidth = (cancelable ? 1 : GridBagConstraints.REMAINDER);  // shares its row with the cancel button if cancelable ...
		constraints.insets = new Insets( 2, 15, 0, 20 );
		Font base = messageLabel.getFont();
		messageLabel.setForeground( ImageUtils.withOpacity( messageLabel.getForeground(), 0.7f ) );
		messageLabel.setFont( base.deriveFont( Font.ITALIC ) );
		contentPanel.add( messageLabel, constraints );
		constraints.gridwidth = GridBagConstraints.REMAINDER;

		if ( cancelable ) {
			// the cancel button at the end of the message row ...
			constraints.gridx = GridBagConstraints.RELATIVE;
			constraints.insets = new Insets( 5, 0, 0, 20 );
			constraints.anchor = GridBagConstraints.EAST;
			constraints.fill = GridBagConstraints.NONE;
			cancelButton.setText( dialog.getCancelMode().getText() );
			contentPanel.add( cancelButton, constraints );
		}
		else {
			// switch back to relative placement for the following component
			constraints.gridy = GridBagConstraints.RELATIVE;
			constraints.gridx = GridBagConstraints.RELATIVE;
		}

		// add an empty filler row with bottom padding
		constraints.insets = new Insets( 0, 15, 15, 20 );
		JPanel buffer = new JPanel();
		buffer.setPreferredSize( new Dimension( 0, 0 ) );
		buffer.setMinimumSize( new Dimension( 0, 0 ) );
		contentPanel.add( buffer, constraints );

		// add the content panel
		GridBagConstraints prime = new GridBagConstraints();
		add( contentPanel, prime );

		// configure final item(s) ...
		setOpaque( false );
		setCursor( CursorFactory.getWaitCursor() );
		if ( cancelable ) {
			contentPanel.setCursor( CursorFactory.getDefaultCursor() );
		}
		// Key and mouse events are enabled so they reach this panel and are consumed here instead
		// of passing through.
		enableEvents( AWTEvent.KEY_EVENT_MASK + AWTEvent.MOUSE_EVENT_MASK );
		setFocusCycleRoot( true );
	}

	private void installListeners()
	{
		// install the progressBar listener
		// if the ratio was REALLY indeterminate (on purpose) ... we'll pop out of that mode on the first progress change ...
		final ObservableProgress progress = (ObservableProgress) dialog.getProgress();
		stateListener = new ChangeListener()
		{
			private int lastValue = 0;

			@Override
			public void stateChanged( ChangeEvent event )
			{
				// Any progress event switches the bar to determinate mode for good.
				if ( progressBar.isIndeterminate() ) {
					progressBar.setIndeterminate( false );
				}

				// update the progress bar value if it is NO longer indeterminate
				if ( !progressBar.isIndeterminate() ) {
					final int value = (int) Math.round( progress.getValue() * 1000.0 );
					progressBar.setValue( value );
					if ( value != lastValue ) {
						// Look for the maximum value and if so paintImmediately
						if ( progressBar.getMaximum() == value ) {
							paintImmediately( getBounds() );
						}
						else {
							progressBar.repaint();
						}
						lastValue = value;
					}
				}
			}
		};
		progress.addChangeListener( stateListener );

		// install an action listener for the cancel button ...
		cancelListener = new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent evt )
			{
				Latch monitor = dialog.getMonitor();
				assert monitor != null;
				assert dialog.getCancelMode() != DelayDialog.CancelOption.NONE;

				// trip the monitor
				monitor.trip();

				// notify the listeners
				dialog.notifyListeners();

				// turn off the button
				cancelButton.setEnabled( false );
			}
		};
		cancelButton.addActionListener( cancelListener );

		KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		// Installed globally; release() must remove it, or the dispatcher outlives the panel.
		kfm.addKeyEventDispatcher( escapeDispatcher );

		final Timer tickTimer = new ElapsedTimer();
		hierarchyListener = new HierarchyListener()
		{
			@Override
			public void hierarchyChanged( HierarchyEvent evt )
			{
				if ( (evt.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0L ) {
					if ( isShowing() ) {
						tickTimer.start();
					}
					else {
						tickTimer.stop();
					}
				}
			}
		};
		addHierarchyListener( hierarchyListener );
	}

	private void removeListeners()
	{
		((ObservableProgress) dialog.getProgress()).removeChangeListener( stateListener );
		cancelButton.removeActionListener( cancelListener );

		KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		kfm.removeKeyEventDispatcher( escapeDispatcher );

		removeHierarchyListener( hierarchyListener );
		hierarchyListener = null;
	}

	// ========================================================================================
	//   INNER CLASS(es)
	// ========================================================================================

	private class FocusKeyDispatcher implements KeyEventDispatcher
	{
		@Override
		public boolean dispatchKeyEvent( KeyEvent evt )
		{
			Component dest = evt.getComponent();
			// Keys aimed at this panel pass through; other keys in the same window are swallowed,
			// and keys for other windows pass through.
			if ( SwingUtilities.isDescendingFrom( dest, DelayPanel.this ) ) {
				// accept
				return false;
			}
			else if ( GuiUtils.safeEquals( SwingUtilities.getWindowAncestor( dest ), SwingUtilities.getWindowAncestor( DelayPanel.this ) ) ) {
				// reject
				return true;
			}
			else {
				return false;
			}
		}
	};

	private class ElapsedTimer extends Timer
	{
		private final long startTime = System.currentTimeMillis();

		public ElapsedTimer()
		{
			super( 60000, null );

			// set message to a blank string so space is reserved for it
			messageLabel.setText( " " );

			addActionListener( new ActionListener()
			{
				private double lastValue = 0D;

				@Override
				public void actionPerformed( ActionEvent evt )
				{
					// A null listener means release() has run, so the timer stops itself, though
					// this tick still updates the text.
					if ( hierarchyListener == null ) {
						// we're showing no more !!!
						stop();
						removeActionListener( this );
					}

					double value = dialog.getProgress().getValue();
					// Example: 125000 ms elapsed gives 2 minutes 5 seconds.
					if ( !dialog.isIndeterminate() || lastValue != value ) {
						lastValue = value;

						long deltaTime = System.currentTimeMillis() - startTime;
						long minutes = deltaTime / 60000L;
						long seconds = (deltaTime % 60000L) / 1000L;

						messageLabel.setText( CommonMessages.printf( CommonMessages.delayDialogElapsedTimeText$, minutes, seconds ) );
					}
				}
			} );

			// default configuration
			setRepeats( true );
			// The first update comes after one minute, and then every five seconds.
			setInitialDelay( 60000 );
			setDelay( 5000 );
		}
	}
}
