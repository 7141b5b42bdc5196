package bratenia.ccma.application.cache;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.Startup;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/** An index that can't be read (a start after a crash while it was written) restores nothing, and hangs nothing. */
class AutoSaveCacheTest {

    @Test
    void anUnreadableIndexMarksTheCacheCorruptAndItsQueriesFail() throws Exception {
        System.setProperty("platform.profile.location", Files.createTempDirectory("profile").toString());
        assertTrue(AppPaths.initProfileDir());
        Files.createDirectories(AppPaths.getAutosavesDir());
        Files.writeString(AppPaths.getAutosavesDir().resolve("cache.index"), "not-a-uuid=SIMULATOR,1,true,/tmp/a.xss\n");

        AutoSaveCache.initialize();
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            assertThrows(IllegalStateException.class, AutoSaveCache::keys);
            assertThrows(IllegalStateException.class, AutoSaveCache::keys);
            // the start asks the cache, finds nothing to restore and goes on
            Method restore = Startup.class.getDeclaredMethod("restoreSessions");
            restore.setAccessible(true);
            assertFalse((Boolean) restore.invoke(null));
        });
        // the corrupt cache is dropped, so the next start begins with an empty one
        assertFalse(Files.exists(AppPaths.getAutosavesDir()));

        // after the shutdown has disabled the cache, a query or a second disable returns
        AutoSaveCache.disable();
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            AutoSaveCache.disable();
            assertNull(AutoSaveCache.keys());
            assertNull(AutoSaveCache.get(new AutoSaveCache.CacheKey(ModuleId.SIMULATOR, 1)));
        });
    }
}
