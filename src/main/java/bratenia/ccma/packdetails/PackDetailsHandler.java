package bratenia.ccma.packdetails;

import bratenia.ccma.pack.PackDetails;
import bratenia.ccma.packdetails.rules.PackDetailsRules;
import bratenia.util.output.XmlHandler;
import bratenia.util.output.XmlWriter;

import com.google.common.base.Preconditions;

/**
 * Xml marshal and unmarshal tool for {@link PackDetails} instances. Also
 * provides validation checking.
 */
public final class PackDetailsHandler extends XmlHandler<PackDetails> {

	/**
	 * Parse a PackDetails instance from the given object. Will be
	 * null if the object does not contain a pack details structure.
	 *
	 * @param 	in the object to parse
	 * @return 	the parsed PackDetails instance, null if an error
	 *			occurs during parse and/or validation of the details instance
	 * @throws 	NullPointerException if the param is null
	 */
	@Override
	public PackDetails parse(Object in) {
		// Throws NullPointerException before any parsing starts.
		Preconditions.checkNotNull(in);
		PackDetailsRules rules = new PackDetailsRules();
		PackDetails details = null;
		PackDetailsBuilder builder = new PackDetailsBuilder();
		// The builder is the digest root, so the rule set's call methods run on it; both a failed
		// digest and an invalid builder give null.
		if (this.digest(in, builder, rules) && builder.isValid()) {
			details = builder.getDetails();
		}
		return details;
	}

	@Override
	public void write(XmlWriter writer, PackDetails details) {
		// Unlike parse, null arguments here raise IllegalArgumentException.
		if (writer == null || details == null) {
			throw new IllegalArgumentException("received null params");
		}
		PackDetailsRules.writePackDetails(writer, details);
	}
} // end
