/*
 * Watches the directory named by the platform.refcards.override.location preference for
 * metacompound changes and reloads user compounds after changes settle. A daemon WatchThread polls
 * a WatchService, filters events down to those that matter and calls scheduleRefresh. That call
 * moves a shared deadline forward and starts a RefreshThread only when none is waiting. The
 * RefreshThread then calls MetaCompoundRegistry.loadUserCompounds, or restarts the watcher when
 * the directory keys must be rebuilt. The class monitor guards the static state, a separate lock
 * lets start block until the first load finishes, and stop disables any later launch.
 */
package bratenia.ccma.metacompound;

import bratenia.ccma.application.prefs.PrefListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.ui.FileType;
import bratenia.util.OperatingSystem;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.NamedThread;
import bratenia.util.file.PathUtil;
import bratenia.util.log.Log;
import bratenia.util.ratio.Latch;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Non-instantiable class that watches for file system changes to the directory containing user
 * metacompound files.
 */
class MetaCompoundWatcher
{

   private MetaCompoundWatcher()
   {
   }

   /**
    * Start watching for changes to metacompounds.
    */
   static void start()
   {
      GraphicsThreads.checkGraphicsThread(false);
      // The preference listener is created and registered once; each change restarts the watcher
      // on a new thread so the restart runs off the caller's thread.
      if (overrideListener == null) {
         overrideListener = new PrefListener()
         {
            @Override
            public void prefChanged(String prefKey)
            {
               new NamedThread("MCWatcherRestartThread", new Runnable()
               {
                  @Override
                  public void run()
                  {
                     restart();
                  }
               }).start();
            }
         };
         Prefs.addListener(overrideListener, "platform.refcards.override.location");
      }
      boolean launch = false;
      synchronized (MetaCompoundWatcher.class) {
         // An existing watcher is checked first. If its main registration no longer holds, it
         // closes itself and clears watcher, letting startWatcher create a new one.
         if (watcher != null) {
            watcher.reregisterMain();
         }
         launch = startWatcher();
      }
      if (launch) {
         // Waits for a RefreshThread to set refreshDone after its load, then clears the flag so
         // the next start waits again; interrupts are ignored and the wait resumes.
         synchronized (lock) {
            watcher.start();
            while (!refreshDone) {
               try {
                  lock.wait();
               } catch (InterruptedException ex) {
               }
            }
            refreshDone = false;
         }
      }
   }

   private static synchronized boolean startWatcher()
   {
      Path watchPath = Paths.get(Prefs.getString("platform.refcards.override.location"));
      // Launches only when not stopped, the path exists and no watcher is running; e.g. a missing
      // directory returns false and start returns without waiting.
      boolean launch = !(stopped || !Files.exists(watchPath) || watcher != null);
      if (launch) {
         try {
            watcher = new WatchThread(watchPath);
         } catch (IOException ex) {
            watcher = null;
            Log.logWithCause("WARNING: error encountered starting MetaCompoundWatcher:", ex);
            stop();
            throw new RuntimeException(ex);
         }
      }
      return launch;
   }

   // Restart the watch thread, picking up the current override location.
   static void restart()
   {
      boolean launch = false;
      synchronized (MetaCompoundWatcher.class) {
         if (watcher != null) {
            // The refresh thread's latch, which loadUserCompounds receives, is tripped before the
            // old watcher closes. Unlike start, restart does not wait for the next load.
            if (refreshThread != null) {
               refreshThread.refreshMonitor.trip();
            }
            watcher.closeWatcher();
         }
         launch = startWatcher();
      }
      if (launch) {
         watcher.start();
      }
   }

   private static synchronized void scheduleRefresh(boolean forWholesaleChanges, boolean takeLess)
   {
      // lastChangeTime is positive only while a RefreshThread is waiting, in which case only the
      // deadline and restart flag move, and the latest call's restart flag wins. takeLess sets the
      // deadline to now, otherwise it is TIMEOUT later; e.g. ordinary events at 0, 400 and 900 ms
      // push it to 1900 ms, so one load runs about then.
      boolean pending = lastChangeTime > 0;
      lastChangeTime = takeLess ? System.currentTimeMillis() : System.currentTimeMillis() + TIMEOUT;
      restartPending = forWholesaleChanges;
      if (!pending) {
         // A previous refresh thread may still be inside loadUserCompounds, since it clears
         // lastChangeTime before loading; its latch is tripped before a new thread starts.
         if (refreshThread != null) {
            refreshThread.refreshMonitor.trip();
         }
         refreshThread = new RefreshThread();
         refreshThread.start();
      }
   }

   static synchronized void stop()
   {
      // Repeated calls do nothing, and once stopped, startWatcher never launches again.
      if (!stopped) {
         Prefs.removeListener(overrideListener);
         if (watcher != null) {
            watcher.closeWatcher();
         }
         stopped = true;
      }
   }

   private static long lastChangeTime = -1; // refresh once the current time passes this; -1 when none is pending.
   private static boolean restartPending = false;
   private static WatchThread watcher = null;
   private static RefreshThread refreshThread = null;
   private static boolean stopped = false;
   /**
    * lock and refreshDone form the handshake between a finished load and a waiting start call.
    */
   private static Object lock = new Object();
   private static boolean refreshDone = false;
   private static PrefListener overrideListener;

   private static class WatchThread extends NamedThread
   {
      private WatchThread(Path watchedPath) throws IOException
      {
         super("MCWatcherWatchThread");
         setDaemon(true);
         this.watchedPath = watchedPath.toRealPath();
         watchService = FileSystems.getDefault().newWatchService();
         registerDirectory(this.watchedPath);
      }

      @Override
      public void run()
      {
         try {
            scheduleRefresh(false, true);
            while (!watchKeys.isEmpty()) {
               WatchKey wk = null;
               try {
                  // The 30-second timeout makes reregisterMain run even when no events arrive. An
                  // interrupt ends the thread without closing the service, and a closed service
                  // leaves the loop.
                  wk = watchService.poll(WATCH_TIMEOUT, TimeUnit.SECONDS);
               } catch (InterruptedException ex) {
                  return;
               } catch (ClosedWatchServiceException ex) {
                  break;
               }
               reregisterMain();
               // Empty keys here mean reregisterMain closed the watcher, so a load is scheduled
               // now and the thread exits.
               if (watchKeys.isEmpty()) {
                  scheduleRefresh(false, true);
                  break;
               }
               if (wk != null) {
                  boolean forWholesale = false;
                  synchronized (MetaCompoundWatcher.class) {
                     forWholesale = restartPending;
                  }
                  boolean schedule = false;
                  boolean handleAll = forWholesale;

                  Path dir = (Path)wk.watchable();
                  assert wk != null;
                  for (WatchEvent<?> event : wk.pollEvents()) {
                     WatchEvent.Kind<?> kind = event.kind();
                     // OVERFLOW events carry no file context, so the key's directory is used as
                     // the path.
                     Path fileName = kind == StandardWatchEventKinds.OVERFLOW ? dir : dir.resolve((Path)event.context());
                     boolean isCompound = PathUtil.hasExtension(fileName, FileType.XMC.getExtension());
                     if (kind == StandardWatchEventKinds.OVERFLOW) {
                        // Outside tree mode, overflow and deletion turn the refresh into a
                        // restart, which rebuilds every directory key through a new WatchThread.
                        handleAll = !treeMode; // If not in file tree mode, need to rescan from start.
                        schedule = true;
                     } else {
                        if (handleAll) {
                           schedule = true;
                        } else {
                           // Of the remaining events, only modified .xmc files, deletions, new
                           // directories and new .xmc files schedule a refresh; other files are
                           // ignored.
                           if (isCompound && kind == StandardWatchEventKinds.ENTRY_MODIFY) {
                              schedule = true;
                           } else {
                              if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
                                 handleAll = !treeMode;
                                 schedule = true;
                              } else {
                                 if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                                    if (Files.isDirectory(fileName, LinkOption.NOFOLLOW_LINKS)) {
                                       if (!treeMode) {
                                          // Off Windows, the new directory and its subtree get
                                          // their own keys, so an .xmc file placed in it later is
                                          // seen.
                                          registerDirectory(fileName);
                                       }
                                       schedule = true;
                                    } else {
                                       if (isCompound) {
                                          schedule = true;
                                       }
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
                  // reset returns false when the key is no longer valid, so it is dropped, and the
                  // loop ends when no keys remain.
                  if (!wk.reset()) {
                     watchKeys.remove(wk);
                  }
                  if (schedule) {
                     scheduleRefresh(handleAll, false);
                  }
               }
            }
            closeWatcher();
         } catch (Throwable ex) {
            Log.logWithCause("Error encountered while watching for MetaCompounds: ", ex);
            MetaCompoundWatcher.stop();
            throw new RuntimeException(ex);
         }
      }

      private void reregisterMain()
      {
         boolean restart = false;
         WatchKey nwk = null;
         if (!Files.exists(watchedPath)) {
            restart = true;
         } else {
            try {
               // Registering a directory already registered with the same service returns its
               // existing key. A different key therefore means the original registration no longer
               // holds, and the new key is cancelled before closing.
               nwk = watchedPath.register(watchService, watchKinds, modifiers);
            } catch (NoSuchFileException ex) {
               restart = true;
            } catch (Throwable ex) {
               Log.logWithCause("Error testing main watch key: ", ex);
               MetaCompoundWatcher.stop();
               throw new RuntimeException(ex);
            }
           restart = restart || !(mainKey == nwk);
         }
         if (restart) {
            if (nwk != null) {
               nwk.cancel();
            }
            closeWatcher();
         }
      }

      private void closeWatcher()
      {
         // Closing the service makes a blocked poll throw ClosedWatchServiceException, and
         // clearing the keys ends the run loop.
         synchronized (MetaCompoundWatcher.class) {
            try {
               watchService.close();
            } catch (IOException ex) {
               Log.log("WARNING: error closing metacompounds watch service: " + ex);
               throw new RuntimeException(ex);
            }
            watchKeys.clear();
            // Only this thread's own entry is cleared, so an old watcher closing late leaves a
            // newer one in place.
            if (watcher == this) {
               watcher = null;
            }
         }
      }

      private void registerDirectory(Path start)
      {
         // On Windows, ask for the FILE_TREE modifier; elsewhere, explicitly get a new key
         // for each directory in the tree.
         if (OperatingSystem.isWindows()) {
            // Tree mode allows a single registration per watcher, so a second call throws.
            if (treeMode != null) {
               MetaCompoundWatcher.stop();
               throw new UnsupportedOperationException("Cannot register more than one directory in Windows!");
            }
            try {
               // The FILE_TREE modifier is looked up reflectively, and on success one recursive
               // key serves as mainKey for the whole tree.
               Class<?> modClass = Class.forName("com.sun.nio.file.ExtendedWatchEventModifier");
               Field treeField = modClass.getField("FILE_TREE");
               WatchEvent.Modifier modifier = (WatchEvent.Modifier)treeField.get(null);
               modifiers = new WatchEvent.Modifier[] {modifier};
               WatchKey wk = start.register(watchService, new WatchEvent.Kind[] {StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY}, modifiers);
               mainKey = wk;
               watchKeys.add(wk);
               treeMode = true;
            } catch (Throwable ex) {
               Log.logWithCause("ERROR: FILE_TREE modifier not usable on Windows", ex);
               treeMode = false;
               MetaCompoundWatcher.stop();
               new RuntimeException(ex);
            }
         } else {
            treeMode = false;
         }
         if (!treeMode) {
            try {
               // maxDepth 5 gives keys to directories up to four levels below start, since
               // directories at the maximum depth go to visitFile. For example, start/a/b/c/d is
               // watched but start/a/b/c/d/e is not.
               Files.walkFileTree(start, EnumSet.noneOf(FileVisitOption.class), 5, new SimpleFileVisitor<Path>()
               {
                  @Override
                  public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException
                  {
                     WatchKey wk = dir.register(watchService, watchKinds, modifiers);
                     // Once WATCH_MAX (500) keys are tracked, the walk stops with a warning.
                     if (watchKeys.size() < WATCH_MAX) {
                        if (mainKey == null && dir.equals(watchedPath)) {
                           mainKey = wk;
                        }
                        watchKeys.add(wk);
                        return FileVisitResult.CONTINUE;
                     } else {
                        Log.log("WARNING: reached maximum number of watch directories.");
                        return FileVisitResult.TERMINATE;
                     }
                  }
               });
            } catch (IOException ex) {
               Log.log("ERROR: error encountered registering directories: " + ex);
               MetaCompoundWatcher.stop();
               throw new RuntimeException(ex);
            }
         }
      }

      private static final int WATCH_MAX = 500;
      private static final long WATCH_TIMEOUT = 30;
      private static final WatchEvent.Kind[] watchKinds = new WatchEvent.Kind[] {StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY};

      private final Path watchedPath;
      private WatchKey mainKey;
      private WatchEvent.Modifier[] modifiers = new WatchEvent.Modifier[0];


      private final WatchService watchService;
      private final Set<WatchKey> watchKeys = new HashSet<>();
      private Boolean treeMode = null;
   }

   private static class RefreshThread extends NamedThread
   {
      private RefreshThread()
      {
         super("MCWatcherRefreshThread");
         setDaemon(true);
      }

      @Override
      public void run()
      {
         boolean refresh = false;
         while (!refresh) {
            synchronized (MetaCompoundWatcher.class) {
               if (System.currentTimeMillis() > lastChangeTime) {
                  // Clearing the deadline lets the next scheduleRefresh start a fresh thread
                  // instead of only moving this one's deadline.
                  lastChangeTime = -1;
                  if (restartPending) {
                     restartPending = false;
                     // restart builds a new WatchThread whose run asks for an immediate load, so
                     // this thread returns without loading.
                     MetaCompoundWatcher.restart();
                     return;
                  } else {
                     refresh = true;
                  }
               }
            }
            if (refresh) {
               break;
            }
            try {
               sleep(100);
            } catch (InterruptedException ex) {
            }
         }
         // The latch passed here is the one restart and scheduleRefresh trip; afterwards any
         // blocked start is released.
         MetaCompoundRegistry.loadUserCompounds(refreshMonitor);
         synchronized (lock) {
            refreshDone = true;
            lock.notifyAll();
         }
      }

      private final Latch refreshMonitor = new Latch();
   }

   private static final long TIMEOUT = 1000l;

}
