/*
 * Lets the user edit expression text, checks it on every document change, and returns the parsed
 * expression as the value on OK or null on Cancel. Variable names from the given map are
 * lower-cased into a sorted map, which is used both to detect unknown variables and to supply
 * values when the expression is evaluated. validateExpression parses the text, checks its
 * variables and evaluates it, shows the outcome in the header label, and enables OK only for a
 * valid expression that differs from the initial one. The document listener is attached before the
 * initial text is set, so setText already triggers a check; the explicit call afterwards covers a
 * null expression, where no document change happens.
 */
package bratenia.ccma.dialog;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.buttondialog.ButtonDialog;
import bratenia.ccma.buttondialog.ButtonType;
import bratenia.ccma.ui.swing.StatusLabel.Severity;
import bratenia.ccma.swing.SizedTextPane;
import bratenia.util.GuiUtils;
import bratenia.util.expression.Expression;
import bratenia.util.expression.ParseErrorType;
import bratenia.util.expression.ExpressionParseException;

import com.google.common.collect.Maps;

import java.awt.BorderLayout;
import java.awt.KeyboardFocusManager;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ExpressionEditorDialog
       extends ButtonDialog
{
  private final JButton                           okButton;     // to ungreyout after matches are met
  private final SizedTextPane                     editor = new SizedTextPane();
  /**
   * If two map keys differ only in case, the one iterated later overwrites the other here.
   */
  private final Map<String,Object>                variables;    // keys are lower case text
  private final Expression                        initialExpression;    // compared against for the dirty check
  private Expression                              parsedExpression;     // recent parse
  private DocumentListener                        documentListener;


  public ExpressionEditorDialog(Expression expression,
                                Map<String,?> map)
  {
    super(false);
    initialExpression = expression;

    // Make all the variable names lower case
    variables = Maps.newTreeMap();
    // A null map leaves the variable set empty, so any variable used in the expression is reported
    // as unknown.
    if (map != null)
    {
      for (Map.Entry<String, ?> entry: map.entrySet())
        variables.put(entry.getKey().toLowerCase(), entry.getValue());
    }

    okButton = addButton(null, null, ButtonType.OK);
    addButton(null, null, ButtonType.CANCEL);
    // The owner is whichever window is active at construction; KeyboardFocusManager returns null
    // if no window of this application is active.
    initializeDialog2(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), true);

    setTitle2(CommonMessages.expEditorTitleText$);

    attachListeners();

    if (expression != null)
      editor.setText(expression.getInfix());

    validateExpression();
  }

  @Override
  protected void cleanup()
  {
    detachListeners();
    super.cleanup();
  }

  private void attachListeners()
  {
    // All three document events trigger a full revalidation, so the header and OK state follow
    // every insert, removal or attribute change.
    documentListener = new DocumentListener() {

      @Override
      public void removeUpdate(DocumentEvent event) {
        validateExpression();
      }

      @Override
      public void insertUpdate(DocumentEvent event) {
        validateExpression();
      }

      @Override
      public void changedUpdate(DocumentEvent event) {
        validateExpression();
      }
    };
    editor.getDocument().addDocumentListener(documentListener);
  }

  private void detachListeners() {
    editor.getDocument().removeDocumentListener(documentListener);
  }

  @Override
  protected JComponent createContent()
  {
    // The editor is sized to 15 rows by 60 columns and scrolls beyond that.
    editor.setRowsAndColumns(15, 60);
    JScrollPane editorScroller = new JScrollPane(editor);
    JPanel content = new JPanel(new BorderLayout());
    JComponent header = createHeader();
    if (header != null)
      content.add(header, BorderLayout.NORTH);
    content.add(editorScroller, BorderLayout.CENTER);
    return content;
  }

  private JComponent createHeader()
  {
    JLabel header = new JLabel(CommonMessages.expEditorHeaderText$);
    header.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
    return header;
  }

  /**
   * This override closes the dialog itself and does not call the base handleButton; any button
   * other than OK is treated as Cancel.
   */
  @Override
  protected void handleButton(AbstractButton button)
  {
    if (button == okButton)
    {
      // parsedExpression is refreshed on every edit, and OK is enabled only when it parsed and
      // evaluated without error, so the value matches the visible text.
      setValue(parsedExpression);
      close(false);
    }
    else
    {
      // Handle a CANCEL.
      setValue(null);
      close(true);
    }
  }

  // Based on current/pending text, enablement, isDirty, or other matters, adjust the dialog.
  private void validateExpression()
  {
    // Leading and trailing whitespace is trimmed before parsing.
    String text = editor.getText().trim();
    String message = null;
    Severity severity = Severity.OK;        // might not remain Severity.OK
    boolean foundErrors = false;

    // First, parse the text.
    ParseErrorType[] errors = new ParseErrorType[1];
    parsedExpression = Expression.parseWithOperators(text, errors);
    if (parsedExpression == null)
    {
      foundErrors = true;
      severity = Severity.ERR;
      message = errorMessage(errors[0]);
    }
    else
    {
      // Second, see if there are unknown variables in the expression.
      TreeSet<String> variablesInExp = new TreeSet<String>(Arrays.asList(parsedExpression.getVariables()));
      variablesInExp.removeAll(variables.keySet());
      if (!variablesInExp.isEmpty())
      {
        foundErrors = true;
        severity = Severity.ERR;
        // A single unknown variable is named in the message; two or more give the plural message
        // with no names, for example unknowns {a, b}.
        if (variablesInExp.size() == 1)
           message = CommonMessages.printf(CommonMessages.singular(CommonMessages.expEditorUnknownVars$), variablesInExp.first());
        else
           message = CommonMessages.plural(CommonMessages.expEditorUnknownVars$);
      }
      else
      {
        // Parsed OK and all variables in the expression are present in the global set.
        // Evaluate the expression to catch  functional, mathematical, or other errors.
        try
        {
          // Evaluation uses the values from the lower-cased variable map; failures surface either
          // as an exception or as a non-finite result.
          double value = parsedExpression.evaluateChecked
          ( variables,
            true,
            true,
            true,
            true,
            true
          );
          // A NaN or infinite result is reported as undefined rather than shown as a number.
          if (Double.isNaN(value) || Double.isInfinite(value))
          {
            foundErrors = true;
            severity = Severity.ERR;
            message = CommonMessages.expEditorUndefined$;
          }
          else
          {
            // parsed OK and evaluates OK.
            foundErrors = false;
            severity = Severity.OK;
            // A finite result is shown in the well-formed message, converted to a string by
            // concatenation.
            message = CommonMessages.printf(CommonMessages.expEditorWellFormed$, value + "");
          }
        }
        catch (ExpressionParseException ex)
        {
          foundErrors = true;
          severity = Severity.ERR;
          message = CommonMessages.expEditorSyntaxError$;
        }
      }
    }

    if (message == null)
      getHeaderLabel().clear();
    else
      getHeaderLabel().setMessage(message, severity);

    // OK needs both no errors and an expression different from the initial one, so text that
    // parses back to the original leaves OK disabled.
    boolean isDirty = !GuiUtils.safeEquals(initialExpression, parsedExpression);
    okButton.setEnabled(!foundErrors && isDirty);
  }


  /**
   * Maps each parse error kind to its message; a null kind throws IllegalArgumentException and any
   * kind not listed throws IllegalStateException, so a new error kind needs a case here.
   */
  private String errorMessage(ParseErrorType err)
  {
    if (err == null)
      throw new IllegalArgumentException();

    String ans = null;
    switch(err)
    {
      case EMPTY_EXPRESSION:
        ans = CommonMessages.expEditorEmptyExpression$;
        break;

      case MISSING_TERM:
        ans = CommonMessages.expEditorMissingTerm$;
        break;

      case UNMATCHED_BRACKETS:
        ans = CommonMessages.expEditorUnmatchedBrackets$;
        break;

      case WRONG_NUM_ARGS:
        ans = CommonMessages.expEditorWrongNumArgs$;
        break;

      case UNTERMINATED_COMMENT:
        ans = CommonMessages.expEditorUnterminatedComment$;
        break;

      case SYNTAX_ERROR:
        ans = CommonMessages.expEditorSyntaxError$;
        break;

      default:
        throw new IllegalStateException();
    }
    return ans;
  }
}
