package bratenia.ccma.a.c.projectfiles;

import bratenia.ccma.ui.FileType;
import bratenia.ccma.table.render.ComponentCellRenderer;
import bratenia.ccma.table.render.ConfigurableTableHeader;
import bratenia.ccma.table.render.InteractiveTable;
import bratenia.ccma.document.command.DocumentState.DocumentFile;
import bratenia.ccma.desktop.IconLoader;
import bratenia.util.file.PathUtil;

import com.google.common.base.Preconditions;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * A JTable used to display the ProjectFile nav list in the ProjectPanel.
 */
class ProjectFileTable extends InteractiveTable {

    // static components
    private static final Font labelFont = UIManager.getFont("Label.font");
    /**
     * Both fonts are derived once from the look-and-feel label font and shared by every table.
     */
    private static final Font boldLabelFont = labelFont.deriveFont(Font.BOLD);
    /**
     * The background of a fresh JPanel gives the disabled color, so a disabled table blends with
     * the surrounding panel.
     */
    private static final Color panelBackground = new JPanel().getBackground();

    // instance components
    private final CellPaddingBorder padding = new CellPaddingBorder(0, 4, 0, 4);
    private final AbstractProjectPanel context;
    private FocusListener focusListener;

    ProjectFileTable(AbstractProjectPanel context, TableModel model) {
        super(model);
        Preconditions.checkNotNull(context);
        this.context = context;

        // setup the table for display
        setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
        setColumnSelectionAllowed(false);
        setRowSelectionAllowed(true);
        setFillsViewportHeight(true);
        setShowGrid(false);
        setIntercellSpacing(new Dimension(0, 0));

        // determine ideal row height
        ComponentCellRenderer renderer = new ProjectFileTable.PathCellRenderer();
        getColumnModel().getColumn(0).setCellRenderer(renderer);
        int visibleRows = 10;
        int estimatedColWidth = 100;
        // This is the filesystem root of the current platform, so the sample file below is valid
        // on any OS.
        Path root = Paths.get("/").toAbsolutePath().getRoot();
        // A sample row is rendered only to measure it; its long name gives a realistic preferred
        // width and height.
        renderer.getTableCellRendererComponent(this, new ProjectFile(root.resolve("A relatively long filename.cnx"), root), false, false, 0, 0);
        Dimension d = renderer.getPreferredSize();
        // Six pixels are added to the measured height as vertical breathing room between rows.
        int rowHeight = d.height + 6;
        estimatedColWidth = d.width;
        setRowHeight(rowHeight);
        // The viewport is sized to five rows, whatever the unused visibleRows value says.
        setPreferredScrollableViewportSize(new Dimension(estimatedColWidth, rowHeight * 5));
        setAutoResizeMode(AUTO_RESIZE_LAST_COLUMN);

        // hook up listeners
        installFocusLossListener();
    }

    /**
     * Removes the focus listener installed by this table.
     */
    public void initialize() {
        // This takes away the clear-on-focus-loss behaviour that the constructor installed.
        removeFocusLossListener();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The color is set before the superclass call so the new background is already in place
        // when the enabled state changes.
        setBackground(enabled ? Color.WHITE : panelBackground);
        super.setEnabled(enabled);
    }

    /** Overridden to keep the table header from being shown.*/
    @Override
    protected ConfigurableTableHeader createHeader() {
        ConfigurableTableHeader header = new ConfigurableTableHeader() {
            {
                // A zero-sized header takes up no space, which effectively hides it.
                Dimension dim = new Dimension(0, 0);
                setSize(dim);
                setPreferredSize(dim);
                setMinimumSize(dim);
            }
        };
        return header;
    }

    @Override
    public void createDefaultColumnsFromModel() {
        super.createDefaultColumnsFromModel();
        // Rebuilding the columns from the model drops the renderer set in the constructor, so it
        // has to be installed again here.
        getColumnModel().getColumn(0).setCellRenderer(new ProjectFileTable.PathCellRenderer());
    }

    /**
     * Scrolls the table to the given location.
     *
     * @param row The target row of the desired location, which must be valid in the current table.
     */
    final void scrollToRow(int row) {
        // Throws IndexOutOfBoundsException unless 0 <= row < getRowCount().
        Preconditions.checkElementIndex(row, getRowCount());
        scrollRectToVisible(getCellRect(row, 0, true));
    }

    private void installFocusLossListener() {
        focusListener = new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                // Temporary losses, such as popups or window switches, keep the selection; only a
                // permanent loss clears it.
                if (!e.isTemporary()) {
                    clearSelection();
                }
            }
        };
        addFocusListener(focusListener);
    }

    private void removeFocusLossListener() {
        removeFocusListener(focusListener);
    }

    @Override
    protected JTableHeader createDefaultTableHeader() {
        return createHeader();
    }

    /*-----------------------------------------------------------------------*\
    * Nested Classes                                                          *
    \*-----------------------------------------------------------------------*/

    /** A mutable border than contributes space on the top, sides, and bottom of the table cell component. */
    private static class CellPaddingBorder extends EmptyBorder {

        public CellPaddingBorder(int top, int left, int bottom, int right) {
            super(top, left, bottom, right);
        }

        // permit modification of the padding, as needed
        private void setLeft(int left) {
            // The padding instance is shared by every cell, so each render must set both sides
            // before painting.
            super.left = left;
        }

        private void setRight(int right) {
            super.right = right;
        }
    }

    /** Renders the contents of a cell, indicating the open document for bold font.  Always displays relative paths. */
    private class PathCellRenderer extends ComponentCellRenderer {

        private boolean selected = false;
        private final Image arrowIcon =
                                      IconLoader.loadIcon("/graphics/icons/common/16x16/left.arrow.png").
                                      getImage();
        private final JLabel label = new JLabel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // only draw arrow if this path is selected
                if (selected) {
                    // determine arrow icon size
                    int width = arrowIcon.getWidth(null);
                    // determine top left of icon
                    int x = getWidth() - 4 - width;
                    // The width is used for both dimensions, so the arrow icon is assumed to be
                    // square.
                    int y = (int) (getHeight() / 2.0 - width / 2.0);
                    // create new graphics for clearing purposes
                    int cx = x - getIconTextGap();
                    Graphics gg = g.create();
                    gg.setColor(getBackground());
                    // Fills over the label's own painting from one gap left of the arrow to the
                    // right edge, so text never runs under the arrow.
                    gg.fillRect(cx, 0, getWidth() - cx, getHeight());
                    // clear the area from cx rightwards and draw the icon in it
                    gg.drawImage(arrowIcon, x, y, ProjectFileTable.this);
                }
            }
        };

        private PathCellRenderer() {
            setLayout(new BorderLayout());
            add(label, BorderLayout.CENTER);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                       int row, int column) {
            // handle null value
            if (value == null) {
                label.setIcon(null);
                label.setText("");
                return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            }

            // grab the current doc that's open
            DocumentFile activeFile = context.getWorkspace().isVisible().getFile();

            // determine absolute location of this project file
            ProjectFile pf = (ProjectFile) value;
            Path relative = pf.getProjectRelativePath();
            Path absolute = pf.getAbsolutePath();

            // setup default label appearance
            prepareRenderer(label, table, isSelected, row, column);

            // shift text as necessary
            AbstractBorder cp = padding;
            // The border is wrapped only once; after that the label keeps the compound border,
            // which still holds the shared padding.
            if (!(label.getBorder() instanceof CompoundBorder)) {
                if (label.getBorder() != null && label.getBorder() != padding) {
                    cp = BorderFactory.createCompoundBorder(label.getBorder(), padding);
                }
                label.setBorder(cp);
            }

            // flag whether this cell shows the open document
            selected = activeFile != null && absolute.equals(activeFile.getPath());

            // pad the insets for the cell to make room for the arrow
            Font font;
            int paddingRight;
            if (selected) {
                font = boldLabelFont;
                // The right padding reserves the arrow width plus one gap; it must match the area
                // that paintComponent clears.
                paddingRight = arrowIcon.getWidth(null) + label.getIconTextGap();
            } else {
                font = labelFont;
                paddingRight = 0;
            }

            // setup the content
            ImageIcon icon = FileType.detect(absolute).getIcon();
            if (icon == null && pf.isDirectory()) {
                // a directory that fails a FileType lookup may still be a document folder
                boolean isCVTFolder = context.getModel().isDocumentFolder(absolute);
                if (isCVTFolder) {
                    // use the document folder icon
                    icon = IconLoader.loadIcon("/graphics/icons/common/16x16/document.folder.png");
                } else {
                    // fall back on generic folder
                    icon = IconLoader.loadIcon("/graphics/icons/common/16x16/folder.closed.png");
                }
            }
            // getProjectRelativePath throws for files outside the project, so every row is assumed
            // to lie inside it.
            String text = PathUtil.getBaseName(relative).toString();

            // determine the indentation based on how many levels deep the cell is located relative to the project folder
            int indentation = (relative.getNameCount() - 1) * 10 + 2;
            padding.setLeft(indentation);
            padding.setRight(paddingRight + 2);

            // apply style to render the text
            label.setIcon(icon);
            label.setFont(font);
            label.setText(text);

            // The label is already filled in above; the relative path passed here is only the
            // value handed to the superclass.
            return super.getTableCellRendererComponent(table, relative, isSelected, hasFocus, row, column);
        }
    }
}
