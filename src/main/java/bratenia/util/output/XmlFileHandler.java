package bratenia.util.output;

/**
 * A {@link DelegatingXmlHandler} for {@link XmlFormat}s.
 */
public class XmlFileHandler extends DelegatingXmlHandler<Object> {

	/**
	 * The format class needs a no-argument constructor, since handlers are made reflectively.
	 */
	public XmlFileHandler(Class<? extends XmlFormat> formatClass) {
		super(formatClass);
	}
}
