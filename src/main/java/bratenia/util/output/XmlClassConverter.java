package bratenia.util.output;

/**
 * A {@link DelegatingXmlHandler} for {@link XmlConverter}s.
 */
public class XmlClassConverter extends DelegatingXmlHandler<Object> {

	/**
	 * The converter class needs a no-argument constructor, since handlers are made reflectively.
	 */
	public XmlClassConverter(Class<? extends XmlConverter> converterClass) {
		super(converterClass);
	}
}
