/*
 * Holds what the add-compounds wizard gathers: the chosen and accepted source files, reference
 * frequencies, pack names and counts, pack fingerprints, the replace-or-merge choice and a
 * compound set name. Each setter first copies or normalises its argument on the calling thread. It
 * then applies the change inside runOnUiThread and fires a named property notification only when
 * the new value differs from the stored one, so listening pages refresh only on real changes.
 * getLabel turns the state into a text summary, with a short form in reference-compound mode and a
 * longer file summary otherwise.
 */
package bratenia.ccma.d.addcomps;

import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.Revision;
import bratenia.ccma.wizard.LabeledItem;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsThreads;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

public final class CompoundSetModel extends LabeledItem {

  /**
   * Pack ids that already exist when the wizard opens. hasNewRefPacks never counts a fingerprint
   * found in this set as new.
   */
  private final Set baseRefPacks;

  /**
   * Starts as an empty array rather than null, so getChosenFiles can clone without a null check.
   * The constructor and setChosenFiles keep it non-null.
   */
  private Path[] chosenFiles = new Path[0];
  private Set sourceFiles = Sets.newHashSet();
  private Set refFreqs = new HashSet();
  private Set packNames = new TreeSet();
  private int numPacks = 0;
  private int numLegacy = 0;
  private int numXcpd = 0;
  private String compoundSetName = null;
  private boolean usingRefComps = true;
  private Set refPackPrints = new HashSet();
  private boolean replaceRefComps = true;
  private boolean unknownSealedPack = false;

  public CompoundSetModel(final Set refPacks, final Path... chosenFiles) {

    if (chosenFiles != null) {
      this.chosenFiles = chosenFiles;
    }

    // Guava's copyOf throws NullPointerException on a null set or a null element, so refPacks must
    // be a non-null set.
    this.baseRefPacks = ImmutableSet.copyOf(refPacks);
    // Reference-compound mode is chosen only when no files were given. For example, passing no
    // paths gives true, and passing one path gives false.
    usingRefComps = chosenFiles == null || chosenFiles.length == 0;
  }


  /*
   * Unmodifiable.
   */
  Set<UUID> getBaseRefPacks() {
    return baseRefPacks;
  }


  @Override
  public String getLabel() {
    // The flag sits in a one-element array because the anonymous Runnable cannot assign a captured
    // local. The label reads the flag after runOnGraphicsThread returns; if the Runnable has not
    // run, the default false is used.
    final boolean[] newRefPacks = {false};
    GraphicsThreads.runOnGraphicsThread(new Runnable() {

      @Override
      public void run() {
        newRefPacks[0] = hasNewRefPacks();
      }
    });

    // In reference mode, three frequencies give "Ref Compound Packs: 3 chosen". In file mode, the
    // replace line appears only when new reference packs exist, and the name line only once a name
    // is set.
    final String label
    = usingRefComps
    ? "   Ref Compound Packs:             "
      + refFreqs.size() + " chosen"
    :   "     Chosen Files:                 "
      + getChosenFiles().length + "\n"
      + "     Source Files:                 "
      + getSourceFiles().size()
      + (newRefPacks[0] ? "\nReplace Ref Comps:                 " + replaceRefComps : "")
      + (compoundSetName != null
        ? "\nCompound Set Name:              " + compoundSetName
        : "")
    ;
    return label;
  }

  boolean isUnknownSealedPack() {
    return unknownSealedPack;
  }

  /**
   * The setters below share one pattern: compare and assign inside the UI-thread Runnable, so the
   * check and the write happen together. Setting the same value twice fires only one event.
   */
  void setUnknownSealedPack(final boolean unknownSealedPack) {
    runOnUiThread(new Runnable() {

      @Override
      public void run() {
        if (unknownSealedPack != CompoundSetModel.this.unknownSealedPack) {
            CompoundSetModel.this.unknownSealedPack = unknownSealedPack;
          notifyListeners("ac.unknownsealedpack");
        }
      }
    });
  }

  public Set getRefPackPrints() {
    return refPackPrints;
  }

  void setRefPackPrints(Set prints) {
    if (prints == null) {
      prints = new HashSet();
    }

    // The copy is taken before the thread hop, so later changes to the caller's set cannot reach
    // the model. A null argument becomes an empty set.
    final ImmutableSet copy = ImmutableSet.copyOf(prints);
    runOnUiThread(new Runnable() {

      @Override
      public void run() {
        if (!copy.equals(refPackPrints)) {
          refPackPrints = copy;
          notifyListeners("ac.refpackprints");
        }
      }
    });
  }

  /**
   * Gives false straight away unless there are exactly as many fingerprints as source files. For
   * example, two mapped packs plus one legacy file give 2 prints against 3 files, so the result is
   * false. Otherwise it looks for one fingerprint with a known Revision whose level is among the
   * index's public sizes and that is not a base pack.
   */
  public boolean hasNewRefPacks() {
    final boolean[] newRefPacks = {false};

    if (refPackPrints.size() == sourceFiles.size()) {
      GraphicsThreads.runOnGraphicsThread(new Runnable() {

        @Override
        public void run() {
          final Set publicLevels = CompoundLibrary.getIndex().getSizes(true);
          for (final UUID seal : (Set<UUID>) refPackPrints) {
            final Revision refPack = Revision.forId(seal);
            if ((refPack != null)
             && (publicLevels.contains(refPack.getLevel()))
             && (!baseRefPacks.contains(seal))) {
              newRefPacks[0] = true;
              break;
            }
          }
        }
      });
    }

    return newRefPacks[0];
  }

  public boolean isReplaceRefComps() {
    return replaceRefComps;
  }

  void setReplaceRefComps(final boolean replaceRefComps) {
    runOnUiThread(new Runnable() {

      @Override
      public void run() {
        if (replaceRefComps != CompoundSetModel.this.replaceRefComps) {
            CompoundSetModel.this.replaceRefComps = replaceRefComps;
          notifyListeners("ac.replacerefcomps");
        }
      }
    });
  }

  public boolean isUsingRefComps() {
    return usingRefComps;
  }

  void setUsingRefComps(final boolean usingRefComps) {
    runOnUiThread(new Runnable() {

      @Override
      public void run() {
        if (CompoundSetModel.this.usingRefComps != usingRefComps) {
            CompoundSetModel.this.usingRefComps = usingRefComps;
          notifyListeners("ac.refcomps");
        }
      }
    });
  }

  Path[] getChosenFiles() {
    // The assert documents the non-null invariant. The clone stops callers from changing the
    // stored array.
    assert chosenFiles != null;
    return chosenFiles.clone();
  }

  void setChosenFiles(final Path[] filesParam) {
    Path[] defensiveCopy;
    if (filesParam == null) {
      defensiveCopy = new Path[0];
    } else {
      defensiveCopy = filesParam.clone();
    }
    final Path[] files = defensiveCopy;

    runOnUiThread(new Runnable() {

      @Override
      public void run() {
        // Arrays.equals compares element by element, so setting the same paths again fires
        // nothing.
        if (!Arrays.equals(files, chosenFiles)) {
          chosenFiles = files;
          notifyListeners("ac.chosenfiles");
        }
      }
    });
  }

  /**
   * Returns the stored set itself. This is the mutable initial HashSet until the first
   * setSourceFiles call, and the immutable copy after that.
   */
  public Set getSourceFiles() {
    assert sourceFiles != null;
    return sourceFiles;
  }

  void setSourceFiles(Set filesParam) {
    if (filesParam == null) {
      filesParam = new HashSet();
    }

    final ImmutableSet files = ImmutableSet.copyOf(filesParam);
    runOnUiThread(new Runnable() {

      @Override
      public void run() {
        if (!files.equals(sourceFiles)) {
            sourceFiles = files;
          notifyListeners("ac.sourcefiles");
        }
      }
    });
  }

  public Set getRefFreqs() {
    // Returns a copy, so callers cannot change the model without going through setRefFreqs.
    return new HashSet(refFreqs);
  }

  void setRefFreqs(Set params) {
    final Set freqs = new HashSet();
    if (params != null) {
        freqs.addAll(params);
    }

    runOnUiThread(new Runnable() {

      @Override
      public void run() {
        if (!refFreqs.equals(freqs)) {
            refFreqs = freqs;
          notifyListeners("ac.reffreqs");
        }
      }
    });
  }

  SortedSet<String> getPackNames() {
    return new TreeSet(packNames);
  }

  void setPackNames(Set params) {
    // The TreeSet keeps the names in natural order, so getPackNames gives them back sorted.
    final Set names = new TreeSet();
    if (params != null) {
      names.addAll(params);
    }

    runOnUiThread(new Runnable() {

      @Override
      public void run() {
        if (!packNames.equals(names)) {
            packNames = names;
          notifyListeners("ac.packnames");
        }
      }
    });
  }

  int getNumPacks() {
    return numPacks;
  }

  void setNumPacks(final int numPacks) {
    runOnUiThread(new Runnable() {

      @Override
      public void run() {
        if (numPacks != CompoundSetModel.this.numPacks) {
            CompoundSetModel.this.numPacks = numPacks;
          notifyListeners("ac.num.packs");
        }
      }
    });
  }

  int getNumLegacy() {
    return numLegacy;
  }

  void setNumLegacy(final int numLegacy) {
    runOnUiThread(new Runnable() {

      @Override
      public void run() {
        if (numLegacy != CompoundSetModel.this.numLegacy) {
            CompoundSetModel.this.numLegacy = numLegacy;
          notifyListeners("ac.num.legacy");
        }
      }
    });
  }

  int getNumXcpd() {
    return numXcpd;
  }

  void setNumXcpd(final int numXcpd) {
    runOnUiThread(new Runnable() {

      @Override
      public void run() {
        if (numXcpd != CompoundSetModel.this.numXcpd) {
            CompoundSetModel.this.numXcpd = numXcpd;
          notifyListeners("ac.num.xcpd");
        }
      }
    });
  }

  public String getCompoundSetName() {
    return compoundSetName;
  }

  void setCompoundSetName(final String compoundSetName) {
    runOnUiThread(new Runnable() {

      @Override
      public void run() {
        // The stored name starts as null, so the comparison must tolerate null on either side.
        if (!GuiUtils.safeEquals(compoundSetName, CompoundSetModel.this.compoundSetName)) {
            CompoundSetModel.this.compoundSetName = compoundSetName;
          notifyListeners("ac.compset.name");
        }
      }
    });
  }

}
