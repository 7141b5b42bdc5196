/*
 * Describes known revisions of the compound library as immutable records of a major number, a
 * level and a UUID, which can only be created through the static lookup forId. forId turns the
 * supplied UUID into its string form and matches it against a fixed table. A hit builds a new
 * record carrying that row's major and level, and a miss returns null. Equality and hashing use
 * the UUID alone, so two lookups of the same id compare equal even though each call allocates its
 * own instance.
 */
package bratenia.ccma.compoundset.store;

import bratenia.util.GuiUtils;
import bratenia.util.Strings;

import com.google.common.base.Preconditions;

import java.util.UUID;

/**
 * Record containing the details for a known rev of the compound library.
 */
public final class Revision {
  /**
   * Both values are always positive, because the constructor rejects zero or negative input; they
   * are exposed only through their getters and play no part in equality.
   */
  private final int major, level;
  /**
   * This is the identity of the revision and is never null, because it is parsed from a non-blank
   * string in the constructor.
   */
  private final UUID id;

  /**
   * The constructor is private, so every instance comes from a row of the forId table, which only
   * passes positive numbers and well-formed id strings.
   */
  private Revision(final int major, final int level, final String id) {
    Preconditions.checkArgument(major > 0);
    Preconditions.checkArgument(level > 0);
    Preconditions.checkArgument(!Strings.isBlank(id));
    this.major = major;
    this.level = level;
    // UUID.fromString throws IllegalArgumentException on a malformed string, so a bad table entry
    // would fail at lookup time rather than produce a record.
    this.id = UUID.fromString(id);
  }

  public int getMajor() {
    return this.major;
  }

  public int getLevel() {
    return this.level;
  }

  @Override
  public boolean equals(final Object obj) {
    // Only the id is compared. A row with major 1 and level 400 under one id is not equal to
    // another row with the same numbers under a different id.
    if (obj instanceof Revision) {
      final Revision rev = (Revision)obj;
      return GuiUtils.safeEquals(this.id, rev.id);
    }
    return false;
  }

  @Override
  public int hashCode() {
    // This stays consistent with equals because it is derived only from the id, which is the
    // single field equals compares.
    return this.id.hashCode() + 13;
  }

  /**
   * Returns the associated revision or null if the version is unknown
   * to the compound library.
   *
   * @return the matching revision for the supplied version.
   */
  public static Revision forId(final UUID version) {
    // A null version fails fast with NullPointerException instead of falling through to the null
    // "unknown" result.
    Preconditions.checkNotNull(version);
    // UUID.toString yields the canonical lowercase, hyphenated form, which is the form every case
    // label is written in, so matching relies on that formatting.
    final String id = version.toString();
    final Revision rev;
    // Major and level do not identify a row: the same pair, such as major 2 with level 500,
    // appears under several ids. Callers that need a unique key must use the id.
    switch (id) {
    //        ID                                  MAJOR LEVEL
    case "8d832048-58fa-deb3-9a1d-53f245f12d92": rev = new Revision(1, 400, id); break;
    case "1b88a7f6-2bd0-924b-f661-8b52639efa6f": rev = new Revision(1, 500, id); break;
    case "24af2d9a-4ec9-02d0-9e94-ceb6dcb02b6e": rev = new Revision(1, 600, id); break;
    case "be124b03-dabf-aa03-7a20-0ca734829f44": rev = new Revision(1, 700, id); break;
    case "44ee1a5c-b716-3878-ae1d-c17bcfd36f2a": rev = new Revision(1, 800, id); break;
    case "bc32fe96-93c8-a450-00d7-98f5950ff449": rev = new Revision(1, 400, id); break;
    case "467cb36a-545d-df01-582b-49b67efade89": rev = new Revision(1, 500, id); break;
    case "7ab60eba-be08-df81-8e8e-9adb6e625ea1": rev = new Revision(1, 600, id); break;
    case "d09bfd63-44cf-4fcc-8b63-929d97770068": rev = new Revision(1, 700, id); break;
    case "c02c6d3e-d106-a17a-848c-69e871c8366a": rev = new Revision(1, 800, id); break;
    case "01a4964d-a469-0aab-45d7-937039f289cb": rev = new Revision(1, 400, id); break;
    case "9f7f5318-c39c-7fd2-91b2-645581ea464f": rev = new Revision(1, 500, id); break;
    case "6ea9247f-4b02-4262-1b4d-40d3a0104be1": rev = new Revision(1, 600, id); break;
    case "b89199a3-d1b3-7fde-581b-6b6677515233": rev = new Revision(1, 700, id); break;
    case "9f4927dd-0887-df05-5ece-37c249b56a09": rev = new Revision(1, 800, id); break;
    case "ebb73fed-69b0-b046-801b-906c96e2ca58": rev = new Revision(2, 400, id); break;
    case "c7140976-68ad-32b3-f2b6-e796da2cbc1d": rev = new Revision(2, 500, id); break;
    case "6abd77c2-86d2-172f-754b-954609c3b59e": rev = new Revision(2, 600, id); break;
    case "80686a9b-db2a-7b77-8c34-99696de3bf22": rev = new Revision(2, 700, id); break;
    case "7f868bd9-1673-c8b8-77f9-2d6a39a4c76d": rev = new Revision(2, 800, id); break;
    case "2d113127-3037-87c0-8f32-b098630e051b": rev = new Revision(2, 400, id); break;
    case "b21e0af4-852c-c1e5-d2b0-e91130947286": rev = new Revision(2, 500, id); break;
    case "7ce2dab2-a81f-7506-76db-d4f53501d012": rev = new Revision(2, 600, id); break;
    case "2298685e-06d9-feb4-3285-ee641b9f834b": rev = new Revision(2, 700, id); break;
    case "d21bc442-18d9-8c57-c61d-fa45e17b77b7": rev = new Revision(2, 800, id); break;
    case "0e542dac-9158-d559-5fe7-0166d3a8adfe": rev = new Revision(2, 400, id); break;
    case "958e5798-9af0-6a09-781e-6d0be5f604b3": rev = new Revision(2, 500, id); break;
    case "69339e1a-d68b-8251-ed7b-0b9ad23bc93d": rev = new Revision(2, 600, id); break;
    case "c0f20826-3a74-7415-15c4-62cb12c50f43": rev = new Revision(2, 700, id); break;
    case "24f6ab36-f824-9195-d0c3-aeadbfd0f6ca": rev = new Revision(2, 800, id); break;
    case "5f082826-ac37-1b04-f3eb-9b1c6cca2c1a": rev = new Revision(3, 400, id); break;
    case "ced89a28-4879-bad2-870f-abe29029d096": rev = new Revision(3, 500, id); break;
    case "66a12847-a505-1689-abaf-fe72f926cd12": rev = new Revision(3, 600, id); break;
    case "9b0558be-2faf-e1ba-ac5b-add5a9fee46c": rev = new Revision(3, 700, id); break;
    case "0ff54ffb-723a-c598-9628-42a3461618b9": rev = new Revision(3, 800, id); break;
    case "d2485d0c-5216-5238-57e6-93a1fdd5ebb0": rev = new Revision(4, 400, id); break;
    case "940d2ed5-7683-f301-73b9-ea98984cddde": rev = new Revision(4, 500, id); break;
    case "c069fdd7-8227-1bef-800c-66c01918c3d2": rev = new Revision(4, 600, id); break;
    case "3c9f2ca7-b860-701b-4840-043da5cd1414": rev = new Revision(4, 700, id); break;
    case "87ae0d8e-35d5-3461-d2e6-72c654bab4c0": rev = new Revision(4, 800, id); break;
    case "97192580-a28e-c72b-2686-783e9c921463": rev = new Revision(5, 400, id); break;
    case "9a5f32f9-f9db-9376-ce13-d88d58314400": rev = new Revision(5, 500, id); break;
    case "4f1a0dcd-481f-b72c-d5ea-cfaccaac86ae": rev = new Revision(5, 600, id); break;
    case "9e1db906-ef1e-c129-34bd-4587b60cb239": rev = new Revision(5, 700, id); break;
    case "93547cdd-5dae-0f58-dcc9-b11c59e23b79": rev = new Revision(5, 800, id); break;
    case "d523e99a-8309-5051-0e9c-e16f1850a106": rev = new Revision(6, 400, id); break;
    case "45004a8c-63e2-318f-5fc2-696cba723768": rev = new Revision(6, 500, id); break;
    case "61f4e049-2ce4-2e76-a4b9-f2b338f41408": rev = new Revision(6, 600, id); break;
    case "fe28d573-109d-38ac-6307-8ae876321f31": rev = new Revision(6, 700, id); break;
    case "157a8e3b-6fc3-a40d-e849-17a188db146f": rev = new Revision(6, 800, id); break;
    case "7375ea3f-f3c0-4cf5-e3d1-c916b3f9499c": rev = new Revision(7, 400, id); break;
    case "4cee320d-2b6e-3d51-0821-6e098066300e": rev = new Revision(7, 500, id); break;
    case "318006fc-c2bd-7e0d-95b0-c9ade10a0538": rev = new Revision(7, 600, id); break;
    case "0fb65530-fcce-1420-2b21-d8ca1cdf74f6": rev = new Revision(7, 700, id); break;
    case "97246036-13fd-64c7-70b0-47f0f800b53a": rev = new Revision(7, 800, id); break;
    case "78cca54a-210b-7a3f-66f1-ec3f8fce66a3": rev = new Revision(8, 400, id); break;
    case "93421ef7-fca2-5cc5-426e-7bf70555a2bd": rev = new Revision(8, 500, id); break;
    case "a32faf66-163b-9c5e-e1aa-28978e905432": rev = new Revision(8, 600, id); break;
    case "364ee0f4-e7cb-4b03-9b5a-7b907ea02d30": rev = new Revision(8, 700, id); break;
    case "30948367-4b12-7de3-57c4-199aea41e209": rev = new Revision(8, 800, id); break;
    case "3bad56d9-85b7-63dd-5192-5d4287ac3734": rev = new Revision(8, 800, id); break;
    // Any id not listed maps to null, which callers must treat as a revision the library does not
    // know.
    default: rev = null;
    }
    // Each call returns a fresh object, so callers should compare results with equals, never with
    // ==.
    return rev;
  }
}
