package bratenia.ccma.application;

import bratenia.ccma.license2.LicenseKeyLevel;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Properties;

/**
 * The information about this build, read from the properties resource
 * {@code buildinfo.properties} that stands beside this class.
 */
public final class BuildInfo {

    /** The kind of release a build is. */
    public static enum ReleaseType {
        /**
         * The suffix goes before the release number in formatVersion, giving, for example, "M2".
         */
        MILESTONE("milestone", "M"),
        RELEASE_CANDIDATE("release-candidate", "RC"),
        /**
         * The empty suffix is never shown, because formatVersion adds no suffix for a release.
         */
        RELEASE("release", "");

        private final String label;
        private final String suffix;

        private ReleaseType(String label, String suffix) {
            this.label = label;
            this.suffix = suffix;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * A relative name, so it is looked up in the package folder of this class.
     */
    private static final String RESOURCE = "buildinfo.properties";

    /**
     * ensureLoaded checks that each key is present. The getters themselves fail only when their
     * key is read.
     */
    private static final String[] REQUIRED_KEYS = {
        "product.name", "marketing.name", "company.name", "version.major", "version.minor",
        "version.micro", "release.type", "release.number", "build.number", "build.date",
        "license.level", "database.key", "java.required", "website.url", "sales.email",
        "support.email", "support.phone", "obfuscated"
    };

    /**
     * Loaded once and kept, even when empty.
     */
    private static Properties properties;

    private BuildInfo() {}

    /**
     * A missing resource or a read error leaves an empty set of properties. That set is cached and
     * never reloaded, so every later get throws.
     */
    private static synchronized Properties load() {
        if (properties == null) {
            Properties p = new Properties();
            try (InputStream in = BuildInfo.class.getResourceAsStream(RESOURCE)) {
                if (in != null) {
                    p.load(in);
                }
            } catch (IOException e) {
                // Drops keys read before the error, so a half-read file counts as absent.
                p.clear();
            }
            properties = p;
        }
        return properties;
    }

    private static String get(String key) {
        String value = load().getProperty(key);
        if (value == null) {
            throw new IllegalStateException("Build information lacks " + key);
        }
        // Whitespace around values is dropped.
        return value.trim();
    }

    private static int getInt(String key) {
        // A value that is not a decimal integer throws NumberFormatException.
        return Integer.parseInt(get(key));
    }

    /**
     * @return true if the build information is present and complete
     */
    public static boolean ensureLoaded() {
        Properties p = load();
        for (String key : REQUIRED_KEYS) {
            if (p.getProperty(key) == null) {
                return false;
            }
        }
        // Reached only when every key is present, so get cannot throw here.
        return getLicenseKey() != null;
    }

    public static String getProductName() {
        return get("product.name");
    }

    public static String getMarketingName() {
        return get("marketing.name");
    }

    public static String getCompanyName() {
        return get("company.name");
    }

    public static String getWebsiteUrl() {
        return get("website.url");
    }

    public static String getSalesEmail() {
        return get("sales.email");
    }

    public static String getSupportEmail() {
        return get("support.email");
    }

    public static String getSupportPhone() {
        return get("support.phone");
    }

    public static ReleaseType getReleaseType() {
        // "release-candidate" becomes RELEASE_CANDIDATE. A value that names no constant after this
        // mapping throws IllegalArgumentException.
        return ReleaseType.valueOf(get("release.type").toUpperCase(Locale.ROOT).replace('-', '_'));
    }

    public static long getBuildNumber() {
        return Long.parseLong(get("build.number"));
    }

    public static String getBuildDate() {
        return get("build.date");
    }

    /** @return the edition level of this build */
    public static LicenseKeyLevel getLicenseKey() {
        return LicenseKeyLevel.fromString(get("license.level"));
    }

    /** @return the version of the compound library's database that this build uses */
    public static int getDatabaseKey() {
        return getInt("database.key");
    }

    public static String getRequiredJavaVersion() {
        return get("java.required");
    }

    public static boolean isObfuscated() {
        return Boolean.parseBoolean(get("obfuscated"));
    }

    /** @return true if the running JVM is the one installed with the program */
    public static boolean isBundledJvm() {
        // True when java.home lies under the working folder, so this relies on the program being
        // started from its install folder.
        Path javaHome = Paths.get(System.getProperty("java.home")).toAbsolutePath();
        Path installDir = Paths.get(System.getProperty("user.dir")).toAbsolutePath();
        return javaHome.startsWith(installDir);
    }

    /** @return the key under which the download for this platform is listed, e.g. "linux-amd64" */
    public static String getArchitectureKey() {
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        // "Windows 10" gives "windows", "Mac OS X" gives "mac" and "Linux" gives "linux". With an
        // os.arch of "amd64", the key is "linux-amd64".
        String name = os.startsWith("windows") ? "windows" : os.startsWith("mac") ? "mac" : os.replace(' ', '-');
        return name + "-" + System.getProperty("os.arch").toLowerCase(Locale.ROOT);
    }

    /**
     * @param shortForm true for the major and minor number only, e.g. "7.7"
     * @return the marketing number, e.g. "7.7" or "7.7.1"
     */
    public static String formatMarketingNumber(boolean shortForm) {
        // With 7, 7 and 0, both forms give "7.7". A micro number of 1 gives "7.7.1" only in the
        // long form.
        String number = getInt("version.major") + "." + getInt("version.minor");
        int micro = getInt("version.micro");
        if (!shortForm && micro != 0) {
            number += "." + micro;
        }
        return number;
    }

    /**
     * @param shortForm true to join the release suffix without a space, e.g. "7.7M2"
     * @return the marketing number with the release suffix of a milestone or candidate
     */
    public static String formatVersion(boolean shortForm) {
        ReleaseType type = getReleaseType();
        String version = formatMarketingNumber(shortForm);
        if (type != ReleaseType.RELEASE) {
            // With milestone number 2, the long form is "7.7.1 M2" and the short form is "7.7M2",
            // which also drops the micro number.
            version += (shortForm ? "" : " ") + type.suffix + getInt("release.number");
        }
        return version;
    }

    /** @return the version as shown to the user */
    public static String getVersionString() {
        return formatVersion(false);
    }

    /** @return the marketing name with the version */
    public static String getFullDescription() {
        return getMarketingName() + " " + getVersionString();
    }
}
