/*
 * Keeps the status bar of the profiler's table panel current. While the number field has focus, it
 * shows that field's validation error or clears the bar. Otherwise, when nothing is selected and
 * the meta profile holds uuids, it shows an info message; in every other case the superclass
 * status is used. The constructor registers listeners on settings properties, the field's focus
 * and edits, pin changes, selection toggles and the meta compound registry, each calling
 * updateStatus. dispose removes them all through layoutComponents.
 */
package bratenia.ccma.lrtable;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.metacompound.MetaCompoundListener;
import bratenia.ccma.metacompound.MetaCompoundRegistry;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.a.b.columns.CompoundPanel;
import bratenia.ccma.ui.swing.StatusLabel;
import bratenia.ccma.a.b.i.quickfilter.QuickFilterField;
import bratenia.ccma.field.range.EditListener;
import bratenia.ccma.field.range.NoOpEditListener;
import bratenia.ccma.field.range.NumberField;
import bratenia.ccma.field.range.TextChangeEvent;
import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.h.cache.CacheListener;
import bratenia.ccma.h.cache.NoOpCacheListener;
import bratenia.ccma.h.f.quickfilter.TrackFilterHandler;
import bratenia.ccma.profiler.settings.ProfileSettings;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Set;

public final class LrTableRefresher extends CompoundPanel {
	private final ProfilerWindow host;
	private StateListener compoundListener;
	private EditListener tableListener;
	private FocusListener focusListener;
	private ProfileListener pinChangeListener;
	private CacheListener uiChangeListener;
	private MetaCompoundListener cacheListener;

	public LrTableRefresher(ProfilerWindow profiler)
	{
		super(profiler, profiler.getTableView());
		this.host = profiler;

		// Listen to the compounds
		updateDetailText();
	}

	@Override
	public void dispose() {
		// Listeners are detached before the superclass disposes, so no status update runs on a
		// disposed panel.
		layoutComponents();
		super.dispose();
	}

	@Override
	protected QuickFilterField createDetailWidget(FrameController host) {
		return new TrackFilterHandler((ProfilerWindow) host);
	}

	@Override
	protected void updateStatus() {
		final NumberField field = host.getTableView().getNumberField();
		boolean handled = false;
		if (field.hasFocus()) {
			StatusLabel status = getStatusBar();
			if (field.computeStatus().isValid()) {
				handled = true;
				status.clear();
			} else {
				handled = true;
				status.setMessage(field.getStatusText(false), StatusLabel.Severity.ERR);
			}

		} else {
			final ProfileSettings settings = host.getSettings();
			boolean notTables = settings.getSelectedCompounds().isEmpty();
			MetaProfile mp = settings.getMetaProfile();
			// Uses 0 when there is no meta profile, so the info message needs one.
			int dirty = mp != null ? mp.getUuidCount() : 0;

			// For example, with no selected compounds and 3 uuids, the info message is shown; with
			// any selection, the superclass status applies.
			if (!handled && notTables && dirty > 0) {
				getStatusBar().setMessage(ProfilerMessages.lrtableGeneralUpdatedCompoundsText$,
						StatusLabel.Severity.INFO);
				handled = true;
			}
		}

		if (!handled) {
			super.updateStatus();
		}
	}

	private void updateDetailText() {
		compoundListener = new StateListener() {

			public void onStateChanged(ObservableState s, String p) {
				updateStatus();
			}
		};
		host.getSettings().addPropertyListener(compoundListener, "conc_unit");
		host.getSettings().addPropertyListener(compoundListener, "selcmpds");

		final NumberField field = host.getTableView().getNumberField();

		focusListener = new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
				updateStatus();
			}

			@Override
			public void focusGained(FocusEvent e) {
				updateStatus();
			}
		};
		field.addFocusListener(focusListener);

		tableListener = new NoOpEditListener() {
			@Override
			public void onEdit(TextChangeEvent event) {
				updateStatus();
			}
		};
		field.addEditListener(tableListener);

		// Update based on "pin" changes
		pinChangeListener = new NoOpListener() {
			@Override
			public void onUuidsChanged(Set uuids, boolean batch) {
				if (!batch) {
					updateStatus();
				}
			}

			@Override
			public void onBatchChanged(boolean started) {
				if (!started) {
					updateStatus();
				}
			}
		};
		host.getSettings().getFilterAdapter().putProfile(pinChangeListener, false);

		// Update when view items show/hide
		uiChangeListener = new NoOpCacheListener() {
			@Override
			public void onCompoundToggled(CompoundKey key, boolean value) {
				updateStatus();
			}
		};
		host.getSettings().getSelectionModel().addListener(uiChangeListener);

		// Update when meta compounds change
		cacheListener = new MetaCompoundListener() {
			@Override
			public void onChange(Set updated, Set added, Set removed) {
				updateStatus();
			}
		};
		// The registry is static, so this listener must be removed on dispose, as layoutComponents
		// does.
		MetaCompoundRegistry.addListener(cacheListener);
	}

	private void layoutComponents() {
		host.getSettings().removeListener(compoundListener);

		final NumberField field = host.getTableView().getNumberField();
		field.removeFocusListener(focusListener);
		field.removeEditListener(tableListener);
		host.getSettings().getFilterAdapter().removeProfile(pinChangeListener);
		host.getSettings().getSelectionModel().removeListener(uiChangeListener);

		MetaCompoundRegistry.removeListener(cacheListener);
	}
}
