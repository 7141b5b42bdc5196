package bratenia.ccma.core.text.format;

import bratenia.ccma.chemistry.ConcentrationUnit;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formats quantities for export: concentrations with the number of decimals that suits their
 * unit, and other quantities (such as relative areas) with six decimals. The decimal point is
 * always '.', and no grouping is used, so exported files read the same everywhere.
 */
public final class QuantityFormat {
    private DecimalFormat format;

    /** A format for concentrations in the given unit. */
    public QuantityFormat(ConcentrationUnit unit) {
        setUnit(unit);
    }

    /** A format for quantities of the given kind that have no unit to choose decimals by. */
    public QuantityFormat(Class quantity) {
        // Six decimals, so 0.1234567 gives "0.123457".
        format = create(6);
    }

    /** Switches to the decimals of the given concentration unit. */
    public void setUnit(ConcentrationUnit unit) {
        int decimals;
        // A null unit throws a NullPointerException here.
        switch (unit) {
        case MICROMOL_PER_LITRE:
            decimals = 1;
            break;
        case MG_PER_DLITRE:
            decimals = 3;
            break;
        // Every other unit gets four decimals.
        default:
            decimals = 4;
            break;
        }
        format = create(decimals);
    }

    public String format(double value) {
        return format.format(value);
    }

    private static DecimalFormat create(int decimals) {
        // US symbols fix the '.' separator. The "0" pattern keeps a leading zero: 0.5 gives "0.5",
        // not ".5".
        DecimalFormat result = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
        // Equal minimum and maximum give a fixed count. Rounding is half-even, so 0.25 with one
        // decimal gives "0.2" and 12.35 gives "12.3" or "12.4" by its binary value.
        result.setMinimumFractionDigits(decimals);
        result.setMaximumFractionDigits(decimals);
        // 12345.6 stays "12345.6", with no separator.
        result.setGroupingUsed(false);
        return result;
    }
}
