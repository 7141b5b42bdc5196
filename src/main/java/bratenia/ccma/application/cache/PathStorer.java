package bratenia.ccma.application.cache;

import java.nio.file.Path;

// Callback interface for putting entries into the cache
public interface PathStorer {
    /**
     * Must write the content to the given path; returning false marks the whole cache corrupt.
     */
    boolean store(Path location);
}
