package bratenia.ccma.application.update;

import bratenia.ccma.application.ActivationText;
import bratenia.ccma.application.AppPaths;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.a.c.window.ModuleFrame;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.NamedThread;
import bratenia.util.command.SimpleCommand;
import bratenia.util.command.Sleeper;
import bratenia.util.file.PathUtil;
import bratenia.util.log.Log;

import com.google.common.collect.Sets;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.SortedSet;
import java.util.UUID;

import javax.swing.JOptionPane;

/**
 * Runs one update check and shows the minor, major or no-update dialog; an owner makes the check
 * explicit, null marks an automatic check.
 */
public final class UpdateChecker extends SimpleCommand {

    private static final int _millisecondsPerHour = 1000 * 60 * 60;
    private static final int _millisecondsPerDay = _millisecondsPerHour * 24;

    /** Minimum time before the major-update notice is shown again for the same license. */
    private static final long _majorUpdateCooldownMs = _millisecondsPerDay * 30L;

    /**
     * Only one check runs at a time; others are skipped. Acquire a lock on the updater class before testing and
     * modifying this field.
     */
    private static boolean _running = false;
    /** Null means unspecified, i.e. started by thread. */
    private final FrameController _owner;

    public UpdateChecker(final FrameController owner) {
        super(false, false);
        _owner = owner;
    }

    @Override
    public void run() {
        super.run();

        // The check blocks on network work, so it must not run on the graphics thread.
        GraphicsThreads.checkGraphicsThread(false);

        // A second concurrent check returns at once and leaves the flag to the one running.
        synchronized (UpdateChecker.class) {
            if (_running) {
                Log.logFormat("WARNING: skipped %s because one is already running.\n", getClass().getSimpleName());
                return;
            }
            _running = true;
        }

        final DelayDialog delayDialog =
                (_owner == null) ? DelayDialog.NULL_DIALOG : DelayDialog.show(ActivationText.checkUpdatesCommandDelayDialogText$,
                                                                              _owner.createFrame());
        try {
            // Do the work.
            performCheck(delayDialog);
        } finally {
            // The finally block clears the flag even on failure, or later checks would be skipped
            // for good.
            delayDialog.close();
            synchronized (UpdateChecker.class) {
                _running = false;
            }
        }
    }

    private void performCheck(final DelayDialog delayDialog) {
        final boolean isExplicity = (_owner != null);
        final ModuleFrame parentWindow = (_owner == null) ? null : _owner.createFrame();

        final Activation activation = Activation.getInstance();
        final boolean overrideUpdaterRestrictions = activation.isInternalUpdaterAllowed();
        UpdateSource.refresh(!overrideUpdaterRestrictions);
        final UpdateInfo major = UpdateSource.latestMajor();
        final UpdateInfo minor = UpdateSource.latestUpdate();

        // If there is an minor-update pending bring up the pending-minor-update dialog.
        boolean breakForMinor = false;
        if (minor != null) {
            final SortedSet<UUID> ignoredSet = loadIgnored();
            final boolean isDisabled = ignoredSet.contains(minor.id());
            // An explicit check shows the minor update even if the user chose to ignore it before.
            if (isExplicity || !isDisabled) {
                delayDialog.close();
                final boolean ignoreUpdate = MinorUpdateDialog.show(parentWindow, minor);
                if (ignoreUpdate) {
                    ignoredSet.add(minor.id());
                    saveIgnored(ignoredSet);
                    Log.log("Ignoring the Update '" + minor.id() + "' in future automatic checks.");
                }
                // A shown minor update suppresses the major notice in the same check.
                breakForMinor = true;
            }
        }

        boolean majorMessage = false;
        if (major != null && !breakForMinor) {
            // Bring up the major-update dialog if the cooldown has passed, the license is newer than the one last
            // recorded, or the check is explicit.
            final int availableLicense = major.license();
            final long[] times = readCheckTimes();
            // Stored time defaults to zero, so with no record the cooldown has always passed.
            final boolean isPastCooldown = System.currentTimeMillis() > times[0] + _majorUpdateCooldownMs;
            final boolean isNewerLicense = times[1] < availableLicense;
            if (isPastCooldown || isNewerLicense || isExplicity) {
                delayDialog.close();
                MajorUpdateDialog.show(parentWindow, major);
                majorMessage = true;
                // Stores the current time and license, restarting the 30-day cooldown.
                recordCheckTime(System.currentTimeMillis(), availableLicense);
            }
        }

        // Only bring a dialog for no-update-available in the explicit-version.
        if (isExplicity && !breakForMinor && !majorMessage) {
            delayDialog.close();
            LoggedOptionPane.message(_owner.createFrame(),
                                     ActivationText.checkUpdatesCommandNoUpdatesDialogText$,
                                     ActivationText.checkUpdatesCommandNoUpdatesDialogTitle$,
                                     JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /** Saves the check time and the license of the checked update to prefs. */
    private static void recordCheckTime(final long time, final int license) {
        // Stored as "time,license", the format readCheckTimes splits on.
        Prefs.setValue("platform.updater.last.major", "" + time + "," + license);
    }

    /** Read last-update-time from prefs or defaults to zero/zero if time, license not properly stored. */
    private static long[] readCheckTimes() {
        final long[] useTimes = new long[] { 0, 0 };
        // The comma split tolerates whitespace around it; any other count of parts leaves both
        // values zero.
        final String[] split = Prefs.getString("platform.updater.last.major").split("\\s*,\\s*");
        if (split.length == 2)
            try {
                final long val = Long.parseLong(split[0]);
                final long lic = Long.parseLong(split[1]);
                useTimes[0] = val;
                useTimes[1] = lic;
            } catch (final NumberFormatException ex) {
                // Defaults are filled in otherwise.
            }

        return useTimes;
    }

    private static void saveIgnored(final SortedSet<UUID> set) {
        final Path ignoredFile = AppPaths.getIgnoredUpdatesFile();
        final StringBuffer buf = new StringBuffer();
        for (final UUID ignore: set)
            buf.append(ignore.toString() + PathUtil.LINE_SEPARATOR);

        try {
            PathUtil.writeText(ignoredFile, StandardCharsets.UTF_8, buf.toString());
        } catch (final Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private static SortedSet<UUID> loadIgnored() {
        SortedSet<UUID> set = Sets.newTreeSet();
        final Path ignoredFile = AppPaths.getIgnoredUpdatesFile();
        String content;
        try {
            // Reading is capped at 1 MiB (1048576 bytes).
            content = PathUtil.readTextLimited(ignoredFile, StandardCharsets.UTF_8, 1048576L);
            // An empty file yields one empty token, which fails UUID parsing and so deletes the
            // file and returns an empty set.
            final String[] split = content.split("\\s+");
            for (final String token: split)
                set.add(UUID.fromString(token));
        } catch (Throwable err) {
            Log.log("ERROR: couldn't parse ignored updates file. Deleting it!.");
            PathUtil.deleteFile(ignoredFile);
            set = Sets.newTreeSet();
        }
        return set;
    }

    /** Starts a daemon thread that checks for updates about once a day while automatic checking is enabled. */
    public final static void start() {
        final Thread updaterThread = new NamedThread("Updater Thread") {
            @Override
            public void run() {
                try {
                    // Initial delay before the first check.
                    Sleeper.sleep(4000L);
                    updaterLoop : while (isAutoCheckEnabled()) {
                        // Sleep until next check is due or time has already passed.
                        final long time = System.currentTimeMillis();
                        // Remaining wait: last check plus one day minus now; zero or less means a
                        // check is due at once.
                        final long nextCheck =
                                Prefs.getLong("platform.updater.last.checked") + _millisecondsPerDay - time;
                        if (nextCheck > 0)
                            Sleeper.sleep(nextCheck);

                        // Rechecked after sleeping, since the setting may have changed during the
                        // wait of up to a day.
                        if (!isAutoCheckEnabled())
                            break updaterLoop;

                        new UpdateChecker(null).run();

                        // Set always to now (_not_ to last-check + one-day).
                        Prefs.setLong("platform.updater.last.checked", System.currentTimeMillis());
                    }
                } catch (final Throwable err) {
                    Log.logWithCause("Unexpected ERROR has killed the Updater Thread: ", err);
                }
                Log.log("Quitting updater thread");
            }
        };
        // Daemon status keeps this thread from holding the JVM open at exit.
        updaterThread.setDaemon(true);
        updaterThread.start();
    }

    /** True if the automatic update check preference is enabled. */
    private final static boolean isAutoCheckEnabled() {
        return Prefs.getBoolean("platform.updater.check.automatically");
    }
}
