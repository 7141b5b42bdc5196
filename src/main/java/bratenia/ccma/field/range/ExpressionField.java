/*
 * Text field whose committed value is an Expression checked against numeric limits. Typed text
 * goes through the inner formatter, which accepts only plain numbers inside the limits and wraps
 * them as expressions through createExpression. Expressions with variables arrive only through the
 * editor dialog, opened from the popup menu or from the right hotspot while the current value has
 * variables. Committed values are displayed evaluated against the variables map and formatted by
 * the limits. An edit listener refreshes the right icon on every change, and getStatus sorts
 * rejected text into too low, too high, null or invalid for the status message.
 */
package bratenia.ccma.field.range;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.dialog.ExpressionEditorDialog;
import bratenia.ccma.swing.ListeningAction;
import bratenia.ccma.a.b.i.a.e.validation.BoundsStatus;
import bratenia.ccma.a.b.i.a.e.validation.RangeStatus;
import bratenia.ccma.a.b.i.a.e.validation.Validity;
import bratenia.ccma.ui.popup.TextPopupMenu;
import bratenia.util.Strings;
import bratenia.util.command.BackgroundWorker;
import bratenia.util.expression.Expression;
import bratenia.util.expression.ExpressionParseException;
import bratenia.util.log.Log;

import com.google.common.collect.Maps;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.text.ParseException;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.text.DefaultFormatterFactory;

/**
 * Text field holding an {@link Expression}, validated against {@link NumberLimits}. Numbers can be typed directly;
 * expressions can be edited through a dialog opened from the right hotspot or the popup menu.
 */
public class ExpressionField extends ValidatedTextField {
    /*
     * STATE
     */
    private static final ImageIcon expressionIconDisabled = IconLoader.toImageIcon(IconLoader.createDisabledIcon(new JPanel(),
            IconLoader.loadIcon("/graphics/icons/common/16x16/expression.png")));
    /**
     * Both static icons are single shared instances; updateIcon compares the chosen icon against
     * them by reference to decide whether the right hotspot gets the edit action.
     */
    private static final ImageIcon expressionIconEmpty = IconLoader.toImageIcon(IconLoader.loadIcon("/graphics/icons/common/16x16/expression.png"));

    private final ExpressionEditAction expressionAction = new ExpressionEditAction();
    /**
     * Passed to every evaluation and to the editor dialog; a null map from the caller is replaced
     * by an empty one, so this is never null.
     */
    private final Map variables;

    /**
     * Never null after construction: both the constructor and setLimits reject null.
     */
    private NumberLimits limits = null;
    private boolean nullAllowed = false;
    private boolean expressionButtonEnabled = true;
    /**
     * Set only after the dialog result has been applied; cleared by any committed value and by
     * every text edit notification.
     */
    private boolean edited = false;

    /*
     * INITIALIZATION
     */
    public ExpressionField(final NumberLimits limits, final Map variables) {
        // Starts from the constant Expression.ZERO, so this constructor never hits the null check
        // in setCommittedValue.
        this(limits, Expression.ZERO, variables);
    }

    public ExpressionField(final NumberLimits limits, final Expression value, final Map variables) {
        super(value);
        Map finalVariables;
        // Limits are required, while the variables map is optional.
        if (limits == null) { throw new IllegalArgumentException("received null limits"); }
        if (variables == null) {
            finalVariables = Maps.newHashMap();
        } else {
            finalVariables = variables;
        }

        this.limits = limits;
        this.variables = finalVariables;
        // Null is refused at first, so the value must not be null unless setNullAllowed(true) is
        // called later.
        nullAllowed = false;

        // The popup menu installed here adds the expression edit action below the standard text
        // items.
        this.setHelper(new LimitsHotspot());
        this.addEditListener(new EditListener() {
            @Override
            public void onValueChanged(final Object value) {
                updateIcon();
            }

            @Override
            public void onEdit(final TextChangeEvent edit) {
                updateIcon();
            }

        });
        // The formatter must be installed before the first value is set, because displaying a
        // value runs it through valueToString.
        this.updateFormatter();
        // A null value throws here, since nullAllowed is still false during construction.
        this.setExpression(value);
    }

    /*
     * LOGIC
     */
    private void updateFormatter() {
        Object format = null;
        final ExpressionFormatter formatter = new ExpressionFormatter();
        this.setFormatterFactory(new DefaultFormatterFactory(formatter));
    }

    public void setNullAllowed(final boolean nullAllowed) {
        // A null value is swapped for ZERO before the flag is cleared, so the field never holds
        // null while null is refused.
        if (!nullAllowed && (this.getExpression() == null)) {
            setExpression(Expression.ZERO);
        }
        this.nullAllowed = nullAllowed;
        updateFormatter();
    }

    public void setLimits(final NumberLimits limits) {
        if (limits == null) { throw new IllegalArgumentException("cannot set null limits"); }
        this.limits = limits;
        this.updateFormatter();
    }

    public NumberLimits getLimits() {
        return limits;
    }

    @Override
    public void setCommittedValue(final Object value) {
        // Only an Expression, or null while nullAllowed is true, can be committed; anything else
        // throws.
        if ((value != null) && !(value instanceof Expression)) { throw new IllegalArgumentException(
                "value must be an Expression!"); }
        if ((value == null) && !nullAllowed) { throw new IllegalStateException(
                "value may not be null unless setNullAllowed(true) is set!"); }
        // A programmatic commit clears the dialog-edited flag and refreshes the icon for the new
        // value.
        edited = false;
        super.setCommittedValue(value);
        updateIcon();
    }

    public void setExpression(final Expression value) {
        this.setCommittedValue(value);
    }

    public Expression getExpression() {
        // Calls the superclass directly because this class's getEditedValue delegates back here,
        // which would otherwise recurse.
        return (Expression) super.getEditedValue();
    }

    public RangeStatus getStatus() {
        RangeStatus result = RangeStatus.INVALID;
        if (limits == null) { return RangeStatus.INVALID; }

        // Text that the formatter accepts is already a number inside the limits, so any non-null
        // parse result is VALID.
        Expression expression = (Expression) parseText();
        if (expression != null) {
            result = RangeStatus.VALID;
        } else if (nullAllowed && "".equals(getText())) {
            result = RangeStatus.NULL;
        } else {
            // A rejected text is parsed again as a raw double to tell a bad number from one
            // outside the limits.
            Double value = null;
            try {
                value = Double.parseDouble(getText());
            } catch (final NumberFormatException nfe) {
                // not a number; reported as invalid below
            }
            if (value == null || value.isInfinite() || value.isNaN()) {
                result = RangeStatus.INVALID;
            } else {
                // Only the lower limit is checked: a finite number the formatter refused that is
                // not below the minimum is reported as TOO_HIGH. For limits 0..10, "-3" gives
                // TOO_LOW and "12" gives TOO_HIGH.
                double lowerLimit = limits.getMin().doubleValue();
                if (value < lowerLimit) {
                    result = RangeStatus.TOO_LOW;
                } else {
                    result = RangeStatus.TOO_HIGH;
                }
            }
        }
        return result;
    }

    @Override
    public String getStatusText(final boolean withHint) {
        final NumberLimits limits = getLimits();
        final RangeStatus status = getStatus();

        BoundsStatus boundsStatus = null;
        // Each RangeStatus maps one-to-one onto the BoundsStatus of the same name so the shared
        // NumberField message builder can be reused.
        switch (status) {
            case INVALID:
                boundsStatus = BoundsStatus.INVALID;
                break;
            case TOO_HIGH:
                boundsStatus = BoundsStatus.TOO_HIGH;
                break;
            case TOO_LOW:
                boundsStatus = BoundsStatus.TOO_LOW;
                break;
            case NULL:
                boundsStatus = BoundsStatus.NULL;
                break;
            case VALID:
                boundsStatus = BoundsStatus.VALID;
                break;
        }

        return NumberField.buildStatusMessage(boundsStatus, limits, nullAllowed, withHint);
    }

    public void setExpressionButtonEnabled(final boolean enabled) {
        if (enabled != this.expressionButtonEnabled) {
            this.expressionButtonEnabled = enabled;
            expressionAction.setEnabled(this.expressionButtonEnabled);
            updateIcon();
        }
    }

    public boolean isEdited() {
        return edited;
    }

    @Override
    protected void notifyEditListeners(final TextChangeEvent edit) {
        // Any user text change drops the dialog-edited flag before listeners run, so isEdited
        // reports only an unchanged dialog result.
        edited = false;
        super.notifyEditListeners(edit);
    }

    private void updateIcon() {
        ImageIcon icon;
        // Plain numbers get the empty icon; the normal icon appears only for expressions with
        // variables while the button is enabled.
        if (hasExpression()) {
            if (expressionButtonEnabled) {
                icon = IconLoader.loadIcon("/graphics/icons/common/16x16/expression.png");
            } else {
                icon = expressionIconDisabled;
            }
        } else {
            icon = expressionIconEmpty;
        }

        setRightIcon(icon);

        // The action is always detached first and then re-attached only for the enabled variable
        // case, so disabled or plain-number states cannot open the dialog from the hotspot.
        removeRightActionListener(expressionAction);
        if (icon != expressionIconDisabled && icon != expressionIconEmpty) {
            addRightActionListener(expressionAction);
        }
    }

    protected boolean hasExpression() {
        Expression expression = getExpression();
        // A constant expression such as ZERO or a typed number has no variables and counts as no
        // expression here.
        return expression != null && expression.hasVariables();
    }

    /*
     * Helper class to work with AbstractFormattedTextField to force all values in field to be between the given min and
     * max.
     */
    private class ExpressionFormatter extends JFormattedTextField.AbstractFormatter {
        public ExpressionFormatter() {
            super();
        }

        @Override
        public Object stringToValue(final String text) throws ParseException {
            Expression result = null;

            // Blank text stands for null: accepted as null when nullAllowed is set, otherwise a
            // ParseException.
            if (Strings.isBlank(text)) {
                if (!nullAllowed) { throw new ParseException("null expression", 0); }
            } else {
                double value;
                try {
                    value = Double.parseDouble(text);
                    // The number is formatted with the limits' format and parsed back, so the
                    // stored value matches what is displayed, not the extra digits typed.
                    value = Double.parseDouble(limits.createFormat().format(value));

                    if (Double.isInfinite(value)) { throw new ParseException("can't parse 'infinity'", 0); }
                    if (Double.isNaN(value)) { throw new ParseException("can't parse 'NaN'", 0); }
                } catch (final NumberFormatException e) {
                    throw new ParseException("can't parse '" + text + "' as Double", 0);
                }
                double maxLimit = limits.getMax().doubleValue();
                // Both bounds are inclusive: with limits 0..10, "10" passes and "10.5" throws.
                if (value < limits.getMin().doubleValue() || value > maxLimit) { throw new ParseException(
                        "value too high/low", 0); }
                result = createExpression(value);
            }
            return result;
        }

        @Override
        public String valueToString(final Object val) throws ParseException {
            String value = "";
            // Anything that is not an Expression, null included, is shown as an empty string.
            if (val instanceof Expression) {
                Expression expression = (Expression) val;
                double evaluated;
                try {
                    // The expression is evaluated against the current variables map and the result
                    // is formatted by the limits, so a variable expression displays its numeric
                    // value.
                    evaluated = expression.evaluateChecked(variables, false, false, true, true, true);
                } catch (ExpressionParseException e) {
                    throw new ParseException("can't evaluate '" + expression + "'", 0);
                }
                value = limits.createFormat().format(evaluated);
            }
            return value;
        }
    }

    /**
     * Subclasses can override this to build a different Expression from a typed number.
     */
    protected Expression createExpression(final double value) {
        return Expression.fromNumber(value);
    }

    @Override
    public Validity getValidity() {
        return getStatus();
    }

    @Override
    public Object getEditedValue() {
        return getExpression();
    }

    private class ExpressionEditAction extends ListeningAction {
        public ExpressionEditAction() {
            // The same name and icon appear on the popup menu entry and on the right hotspot.
            this.name = CommonMessages.expFieldExpressionMenuText$;
            this.iconName = "/graphics/icons/common/16x16/expression.png";
            this.applyPending();
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            // Pending text is committed or reverted first so the dialog opens on the field's
            // settled value.
            commitOrRevert();
            Expression original = getExpression();

            final ExpressionEditorDialog dialog = new ExpressionEditorDialog(original, variables);

            new BackgroundWorker() {
                @Override
                public Object computeResult() {
                    // Shows the dialog and yields the edited expression, or null when the user
                    // cancels.
                    return this.getResult();
                }

                public Expression getResult() {
                    dialog.show();
                    Expression result = null;
                    if (!dialog.isCancelled()) {
                        result = (Expression) dialog.getValue();
                    }
                    return result;
                }

                @Override
                public void applyResult(final Object result) {
                    applyExpression((Expression) result);
                }

                public void applyExpression(final Expression result) {
                    if (result != null) {
                        // An in-range result is committed; any other result is only shown as text,
                        // which the field then reports through getStatus.
                        int valid = 0;
                        String value = "";
                        try {
                            double evaluated = result.evaluateChecked(variables, true, true, true, true, true);

                            // An infinite or NaN result is shown as its Double text and never
                            // committed.
                            if (Double.isInfinite(evaluated) || Double.isNaN(evaluated)) {
                                value = Double.toString(evaluated);
                            } else {
                                double upperLimit = limits.getMax().doubleValue();
                                double lowerLimit = limits.getMin().doubleValue();
                                // With limits 0..10 a result of 12.5 gives valid 0, so the
                                // formatted 12.5 is shown as text and the status becomes TOO_HIGH.
                                valid = ((evaluated >= lowerLimit) && (evaluated <= upperLimit)) ? 1 : 0;
                                value = limits.createFormatter().valueToString(evaluated);
                            }
                        } catch (final Exception e) {
                            // On any evaluation or formatting failure the expression's own string
                            // is shown instead, leaving the field invalid.
                            Log.logException(e);
                            valid = 0;
                            value = result.toString();
                        }

                        if (valid == 1) {
                            setExpression(result);
                        } else {
                            // simply set the value to this
                            setText(value);
                        }

                        // Set after setText or setExpression, both of which clear the flag, so it
                        // survives as true.
                        edited = true;
                    }
                    // Runs on cancel as well, so the icon always reflects the value left in the
                    // field.
                    updateIcon();
                }
            }.start();
        }
    }

    private class LimitsHotspot extends TextPopupMenu {
        public LimitsHotspot() {
            super(ExpressionField.this);
        }

        @Override
        protected void updateItemStates() {
            // The edit action is offered in the menu only while the field is both enabled and
            // editable.
            final boolean enabledAndEditable = ExpressionField.this.isEnabled() && ExpressionField.this.isEditable();
            expressionAction.setEnabled(enabledAndEditable);
            super.updateItemStates();
        }

        @Override
        protected void onAfterPopulate(final Component invoker, final Point pt) {
            // The separator and expression action are appended after the base class has filled in
            // its own items.
            super.onAfterPopulate(invoker, pt);
            this.addSeparator();
            this.add(expressionAction);
        }
    }
}
