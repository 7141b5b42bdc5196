package bratenia.ccma.profiler.settings;

import bratenia.ccma.metaprofile.MetaProfileCache;

/**
 * A subclass of MetaProfileCache that only passes calls to its parent; ProfileSettings uses it
 * both as its meta-profile cache and as its listener registry.
 */
public final class ConfigurableFileFilter extends MetaProfileCache
{
    public ConfigurableFileFilter(ProfileSettings host)
    {
        super(host);
    }
    
    @Override
    public void dispose()
    {
        super.dispose();
    }
    
    @Override
    protected boolean accepts(String key)
    {
        return super.accepts(key);
    }
}
