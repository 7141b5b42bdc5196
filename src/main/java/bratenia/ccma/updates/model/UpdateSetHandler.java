package bratenia.ccma.updates.model;

import bratenia.ccma.application.update.UpdateInfo;
import bratenia.ccma.updates.model.rules.UpdateRules;
import bratenia.util.log.Log;
import bratenia.util.output.XmlHandler;
import bratenia.util.output.XmlWriter;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.UUID;

/**
 * Generate {@link UpdateInfo} instances by parsing XML files declaring
 * their data. This file format is read only.
 */
public final class UpdateSetHandler extends XmlHandler<Set> {


	/**
	 * Parse a listing of {@link UpdateInfo} objects from the given
	 * input.
	 *
	 * @param 	in the object to parse for update information
	 * @return 	the set of parsed updates, null if one or more updates cannot
	 * 			be correctly generated from the input or update ids repeat
	 */
	@Override
	public Set parse(Object in) {
		Preconditions.checkNotNull(in);
		Set<UpdateInfo> updates = Sets.newHashSet();
		Set<UpdateEntry> assist = Sets.newHashSet();

		// Entries are built only after the whole input has been digested into the assist set.
		if (this.digest(in, assist, new UpdateRules())) {
			Set<UUID> ids = Sets.newHashSet();
			UpdateInfo temp;
			for (UpdateEntry entry: assist) {
				temp = entry.build();
				if (temp == null) {
					// A single invalid entry discards the whole listing rather than skipping that
					// entry.
					updates = null;
					break;
				}
				// Ids are UUIDs taken from UpdateInfo.id(), so two entries with equal ids reject
				// the listing.
				if (!ids.contains(temp.id())) {
					ids.add(temp.id());
					updates.add(temp);
				} else {
					Log.log("encountered duplicate update id while parsing!");
					updates = null;
					break;
				}
			}
		}
		return updates;
	}

	/**
	 * Not supported; this file format is read only.
	 *
	 * @param 	writer the write to which xml data is sent
	 * @param 	updates the collection of update details to write
	 * @throws 	UnsupportedOperationException always
	 */
	@Override
	public void write(XmlWriter writer, Set updates) {
		// Always thrown; nothing is written.
		throw new UnsupportedOperationException("this file format is read only!");
	}

} // end
