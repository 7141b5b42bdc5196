/*
 * Keeps a cache of update descriptors read from a configured feed and picks the newest one that
 * applies to the running build. refresh works out the feed location from a preference. For two
 * special values it makes up one synthetic update; otherwise it downloads the feed and parses it
 * with UpdatesHandler. It then replaces the shared set with the non-null entries. latestUpdate and
 * latestMajor filter that set for entries released after the current build, and latestOf chooses
 * the one with the greatest last release date. Queries see only what the most recent refresh
 * stored, which is an empty set before any refresh.
 */
package bratenia.ccma.application.update;

import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.updates.UpdatesHandler;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

final class UpdateSource {
  /**
   * Only refresh writes this, replacing it with a new immutable set each time; until then it is
   * empty, so both queries return null.
   */
  private static Set updates = ImmutableSet.of();


  /**
   * Constructor for UpdateSource.
   */
  private UpdateSource() {
    // Blocks instantiation even through reflection, since every member is static.
    throw new UnsupportedOperationException();
  }


  /**
   * Returns true on every path, even a failed download, because failures are only logged.
   * shouldUseAlwaysMinor matters only when the preference holds the hardcoded-default marker: true
   * picks the public feed for the license state, false picks the internal feed.
   */
  public static boolean refresh(boolean shouldUseAlwaysMinor) {
    /** will cause updater to always see an update available. */
    final String limitedAlwaysMinor = "always.minor";
    /** will cause updater to always see an update available. */
    final String limitedAlwaysMajor = "always.major";
    final String updateURL =
        (Activation.getInstance().isUnlicensed()) ?
        "https://www.vendor.example/downloads/nmrsuite/updates-unlicensed.xml" :
        "https://www.vendor.example/downloads/nmrsuite/updates.xml";
    final String updateInternalURL = "https://www.vendor.example/downloads/nmrsuite/updates-internal.xml";


    GraphicsThreads.checkGraphicsThread(false);

    Set updateInfoSet = null;
    Collection updateInfoColl;
    String prefsURI = Prefs.getString("platform.updater.server.url");
    
    // The marker value is swapped for a built-in feed address before the special-value checks
    // below.
    if ("** use hardcoded default **".equals(prefsURI))
    prefsURI = (shouldUseAlwaysMinor) ? updateURL : updateInternalURL;
    
    // Synthetic minor update for the current license, one build ahead: build 500 gives the release
    // set {501}, so latestUpdate finds it.
    if (limitedAlwaysMinor.equals(prefsURI)) {
      updateInfoColl = ImmutableSet.of(UpdateInfo.of(
          UUID.randomUUID(),
          BuildInfo.getLicenseKey().getNumber(),
          Sets.newHashSet(BuildInfo.getBuildNumber() + 1L),
          "<html><i>Update created by the <b>" + limitedAlwaysMinor + "</b> server.</i></html>",
          ImmutableMap.of("default", URI
              .create("http://vendor.example/"))));
    } else if (limitedAlwaysMajor.equals(prefsURI)) {
      // Same idea, but the license number is one higher, so the license test in latestMajor
      // passes.
      updateInfoColl = ImmutableSet.of(UpdateInfo.of(
          UUID.randomUUID(),
          BuildInfo.getLicenseKey().getNumber() + 1,
          Sets.newHashSet(BuildInfo.getBuildNumber() + 1L),
          "<html><i>Update created by the <b>" + limitedAlwaysMajor + "</b> server.</i></html>",
          URI.create("http://vendor.example/")));
    } else {
      try {
        // A malformed preference makes URI.create throw IllegalArgumentException, which the catch
        // below absorbs.
        URI uri = URI.create(prefsURI);
        final URLConnection connection = uri.toURL().openConnection();
        // The User-Agent carries company, product with spaces turned to dashes, version, Java
        // version, OS name and architecture, then the install id.
        connection.setRequestProperty("User-Agent",
            BuildInfo.getCompanyName()
                + "-"
                + BuildInfo.getProductName().replace(" ", "-")
                + "/"
                + BuildInfo.getVersionString() +
                " (Java/"
                + System.getProperty("java.version")
                + "; "
                + System.getProperty("os.name")
                + "; "
                + System.getProperty("os.arch")
                + ") "
                + computeInstallId());
        // Fifteen-second connect and read limits keep a stalled server from holding up the refresh
        // indefinitely.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        final InputStream inputStream = connection.getInputStream();
        UpdatesHandler updatesHandler = new UpdatesHandler();
        updateInfoSet = (Set) updatesHandler.parse(inputStream);
        inputStream.close();
      } catch (Throwable e) {
        // Any Throwable, including parse and precondition failures, only gets logged, and
        // updateInfoSet stays null.
        Log.logWithCause("Unexpected error reading " + prefsURI + ": ", e);
      }
      // A failed fetch becomes an empty set, so the cache is cleared instead of keeping entries
      // from the previous feed.
      updateInfoColl = updateInfoSet == null ? new HashSet() : updateInfoSet;
    }

    // drop null entries
    updates =
        ImmutableSet.copyOf(Collections2.filter(updateInfoColl, new Predicate<UpdateInfo>() {
          @Override
          public boolean apply(UpdateInfo updateInfo) {
            return updateInfo != null;
          }
        }));

    return true;
  }


  /**
   * Keeps minor updates for the running license that have a release after this build; null if
   * there are none.
   */
  public static UpdateInfo latestUpdate() {
    final Set candidates = Sets.newHashSet();
    final long thisBuild = BuildInfo.getBuildNumber();

    for (final UpdateInfo update : (Set<UpdateInfo>) minorUpdatesFor(BuildInfo.getLicenseKey().getNumber())) {
      if (update.hasReleaseAfter(thisBuild)) {
        candidates.add(update);
      }
    }

    return latestOf(candidates);
  }


  /**
   * Needs a strictly higher license number as well as a release after this build.
   */
  public static UpdateInfo latestMajor() {
    final Set candidates = Sets.newHashSet();
    final long thisBuild = BuildInfo.getBuildNumber();
    final int thisLicense = BuildInfo.getLicenseKey().getNumber();

    for (final UpdateInfo update : (Set<UpdateInfo>) majorUpdates()) {
      if ((update.license() > thisLicense) && update.hasReleaseAfter(thisBuild)) {
        candidates.add(update);
      }
    }

    return latestOf(candidates);
  }


  /**
   * Finds and returns the latest update from among the given set.
   * 
   * @param updates candidate updates, may be null
   * @return - maximum release date update or null if none given.
   */
  private static UpdateInfo latestOf(final Collection updates) {
    UpdateInfo bestUpdate = null;
    long bestTime = -1;

    if (updates != null) {
      for (final UpdateInfo update : (Collection<UpdateInfo>) updates) {
        // Uses the last element of releaseDates as its newest date. With {3, 7} against {5}, 7
        // wins, and on a tie the entry met first stays.
        long lastTime = (Long) update.releaseDates().last();
        if (bestUpdate == null) {
          bestUpdate = update;
          bestTime = lastTime;
        } else if (lastTime > bestTime) {
          bestUpdate = update;
          bestTime = lastTime;
        }
      }
    }

    return bestUpdate;
  }


  private static Set getUpdates() {
    return updates;
  }


  /**
   * Sets.filter gives a view of the set held at call time; a later refresh swaps the reference, so
   * it does not change this view.
   */
  private static Set majorUpdates() {
    return Sets.filter(getUpdates(), new Predicate<UpdateInfo>() {
      public boolean apply(final UpdateInfo update) {
        return update.isMajor();
      }
    });
  }


  private static Set minorUpdatesFor(final int major) {
    return Sets.filter(getUpdates(), new Predicate<UpdateInfo>() {
      public boolean apply(final UpdateInfo update) {
        // Minor means not major and an exact license match.
        return !update.isMajor() && update.license() == major;
      }
    });
  }


  /**
   * Derives an id from the MD5 digest of the activation key.
   */
  private static String computeInstallId() {
    final String key = Activation.getInstance().getActivationKey().getKeyString();
    // A null key throws NullPointerException and an empty one throws IllegalArgumentException;
    // inside refresh, both end in the log.
    Preconditions.checkNotNull(key);
    Preconditions.checkArgument(key.length() > 0);
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      byte[] bytes = key.getBytes();
      final ByteBuffer message = ByteBuffer.wrap(bytes);
      md.update(message);
      ByteBuffer digestBuffer = ByteBuffer.wrap(md.digest());
      assert (digestBuffer.remaining() == 16);
      // The 16-byte digest is read as two big-endian longs and formatted in the standard
      // 36-character UUID form.
      return new UUID(digestBuffer.getLong(), digestBuffer.getLong()).toString();
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide MD5, so this path is not expected in practice.
      throw new IllegalStateException("missing digest algorithm",
          e);
    }
  }
}
