package bratenia.ccma.chemistry;

import bratenia.ccma.application.AppPaths;
import bratenia.util.expression.Expression;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The registry of chemical shift indicators (CSI): the built-in references (DSS, TSP, formate) and
 * the user's custom CSI (CCSI), which is kept in the profile's CS indicators folder.
 * A CSI is known to the preferences by its code, its index in {@link #getAll()}.
 */
public final class ChannelType
{
    /** The concentration stored with a CSI whose concentration is not typed in (no CSI); conversion conditions take no unknown one. */
    public static final Concentration UNKNOWN_CONCENTRATION = Concentration.of(1.0);

    /** No CSI in the sample. */
    public static final CsiExpression NO_EXPRESSION = new CsiExpression("None", Concentration.of(1.0),
            Expression.ZERO, Expression.ONE, Expression.ONE, true);

    /**
     * The preferences store each built-in CSI by its position in getAll, so its place in that list
     * must not change.
     */
    public static final CsiExpression DSS = createCsi("DSS", Concentration.of(0.5), Expression.parse("0"),
            Expression.parse("1"), Expression.parse("1"));
    public static final CsiExpression TSP = createCsi("TSP", Concentration.of(0.5),
            Expression.parse("(0.0030-(0.019/(1+(10^(5-ph)))))"), Expression.parse("1"), Expression.parse("1"));
    public static final CsiExpression FORMATE = createCsi("Formate", Concentration.of(9.993000030517578),
            Expression.parse("8.23509 + pow(10,-3.5644)/(pow(10,-ph) + pow(10,-3.5644))*0.20938"),
            Expression.parse("1.7695"), Expression.parse("0.9432"));

    /**
     * These aliases are the same instances as DSS and TSP, so comparing them by identity works.
     */
    public static final CsiExpression FIRST_REFERENCE = DSS;
    public static final CsiExpression SECOND_REFERENCE = TSP;
    public static final CsiExpression STANDARD = DSS;
    public static final CsiExpression DEFAULT = DSS;
    public static final CsiExpression DEFAULT_CHANNEL = DSS;

    /** The template of a custom CSI, before one is stored. */
    public static final CsiExpression CCSI = createCsi("Custom CSI", Concentration.of(1.0), Expression.ZERO,
            Expression.ONE, Expression.ONE);

    /**
     * The file sits in the profile's CS indicators folder and is resolved again on each load and
     * store.
     */
    private static final String CCSI_FILE = "ccsi.properties";

    /**
     * Copy-on-write lets a listener add or remove listeners while setCcsi notifies without
     * disturbing the loop.
     */
    private static final List<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();
    /**
     * Volatile, so a CSI stored on one thread is seen by readers on any other.
     */
    private static volatile CsiExpression ccsi = null;

    private ChannelType()
    {
    }

    /**
     * Loads the stored custom CSI, if any. Called once at start, after the preferences.
     */
    public static void initialize()
    {
        // A missing or unreadable file leaves no custom CSI rather than failing start-up.
        ccsi = load(AppPaths.getCsIndicatorsDir().resolve(CCSI_FILE));
    }

    /**
     * @return the stored custom CSI, or null if none is stored.
     */
    public static CsiExpression getStored()
    {
        return ccsi;
    }

    public static CsiExpression getCcsi()
    {
        return getStored();
    }

    /**
     * Stores the given custom CSI (null removes it) and tells the listeners.
     */
    public static void setCcsi(CsiExpression expression)
    {
        Path file = AppPaths.getCsIndicatorsDir().resolve(CCSI_FILE);
        try
        {
            // Storing null deletes the file, so the next start also finds no custom CSI.
            if (expression == null)
                Files.deleteIfExists(file);
            else
                store(expression, file);
        } catch (IOException ex)
        {
            // The file is written before the field changes. On failure the stored CSI and the
            // listeners are left as they were.
            throw new RuntimeException("Couldn't store the custom CSI", ex);
        }
        // Assigned after the file succeeds, so memory never holds a CSI the file lacks.
        ccsi = expression;

        ChangeEvent event = new ChangeEvent(ChannelType.class);
        for (ChangeListener listener : listeners)
            listener.stateChanged(event);
    }

    /**
     * @return the known CSIs: the built-in references, then the custom CSI if one is stored.
     */
    public static List<CsiExpression> getAll()
    {
        List<CsiExpression> result = new ArrayList<CsiExpression>();
        // DSS, TSP and Formate take codes 0, 1 and 2, and a stored custom CSI takes 3. Removing
        // the custom CSI makes code 3 unknown.
        Collections.addAll(result, DSS, TSP, FORMATE);
        CsiExpression stored = getStored();
        if (stored != null)
            result.add(stored);
        return result;
    }

    public static List<CsiExpression> getChannels()
    {
        return getAll();
    }

    /**
     * @return the CSI of the given code, {@link #NO_EXPRESSION} for -1, null for an unknown code.
     */
    public static CsiExpression fromCode(int code)
    {
        // -1 is reserved for no CSI and is never an index in getAll.
        if (code == -1)
            return NO_EXPRESSION;
        List<CsiExpression> all = getAll();
        // Codes out of range, such as 3 with no custom CSI, give null instead of throwing.
        return code >= 0 && code < all.size() ? all.get(code) : null;
    }

    /**
     * @return the code of the given CSI: -1 for {@link #NO_EXPRESSION} or an unknown CSI.
     */
    public static int toCode(CsiExpression csi)
    {
        // The code is looked up in a fresh list, so it follows the current custom CSI.
        return getAll().indexOf(csi);
    }

    public static int idOf(CsiExpression csi)
    {
        return toCode(csi);
    }

    /**
     * Creates a CSI; an imaginary one is flagged enabled.
     */
    public static CsiExpression create(String name, Concentration concentration, Expression location,
            Expression height, Expression width, boolean imaginary)
    {
        return new CsiExpression(name, concentration, location, height, width, imaginary);
    }

    public static CsiExpression createCsi(String name, Concentration concentration, Expression location,
            Expression height, Expression width)
    {
        return create(name, concentration, location, height, width, false);
    }

    public static CsiExpression createExpression(String name, Concentration concentration, Expression location,
            Expression height, Expression width)
    {
        return createCsi(name, concentration, location, height, width);
    }

    public static void addListener(ChangeListener listener)
    {
        listeners.add(listener);
    }

    public static void removeListener(ChangeListener listener)
    {
        listeners.remove(listener);
    }

    public static void addChangeListener(ChangeListener listener)
    {
        addListener(listener);
    }

    public static void removeChangeListener(ChangeListener listener)
    {
        removeListener(listener);
    }

    private static CsiExpression load(Path file)
    {
        // A missing file means no custom CSI.
        if (!Files.isRegularFile(file))
            return null;
        Properties props = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8))
        {
            props.load(in);
            // A missing "concentration" key makes parseDouble throw, which is caught below.
            return createCsi(props.getProperty("name"),
                    Concentration.of(Double.parseDouble(props.getProperty("concentration"))),
                    Expression.parse(props.getProperty("location")), Expression.parse(props.getProperty("height")),
                    Expression.parse(props.getProperty("width")));
        } catch (IOException | RuntimeException ex)
        {
            // Any read or parse failure counts as no stored CSI.
            return null;
        }
    }

    private static void store(CsiExpression csi, Path file) throws IOException
    {
        Properties props = new Properties();
        props.setProperty("name", csi.getName());
        // Double.toString keeps every digit, so parseDouble in load reads back the same value.
        props.setProperty("concentration", Double.toString(csi.getUnit().getValue()));
        // The keys written here must match those read in load.
        props.setProperty("location", csi.getPhExpression().getInfix());
        props.setProperty("height", csi.getFreqCorrectionExpression().getInfix());
        props.setProperty("width", csi.getPhFreqExpression().getInfix());
        // Creates the folder on first store.
        Files.createDirectories(file.getParent());
        try (Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8))
        {
            props.store(out, "custom CSI");
        }
    }
}
