/*
 * Binds the metaprofile cache to a ProfileSettings host; dispose unbinds it, and property handling
 * is left to the base class.
 */
package bratenia.ccma.profiler.settings;

import bratenia.ccma.metaprofile.MetaProfileCache;

public final class ConfigurableFileFilter extends MetaProfileCache
{
    public ConfigurableFileFilter(ProfileSettings host)
    {
        super(host);
    }
    
    public void dispose()
    {
        super.unbind();
    }
    
    @Override
    protected boolean handleProperty(String key)
    {
        return super.handleProperty(key);
    }
}
