/*
 * Holds the batch-profile wizard's choices and renders them as a multi-line summary through
 * getLabel. The choices are the source paths, CNX files, operation with its color, scale or clear
 * options, the compound source and the compounds. Every setter first normalises or checks its
 * argument on the calling thread, replacing null with an empty value and copying mutable input. It
 * then hands a Runnable to runOnUiThread, which writes the field only when the value differs and
 * then calls notifyListeners with a property key such as "bp.clearops". Pages listen for those
 * keys, so an unchanged value sends no notification.
 */
package bratenia.ccma.batchprofile.wizard;

import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compoundset2.ListCompoundSet;
import bratenia.ccma.wizard.LabeledItem;
import bratenia.util.GuiUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.awt.Color;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * A LabeledItem that models the state of the batch profile operation.
 * 
 */
public final class BatchProfileModel extends LabeledItem
{
	/** A placeholder compound set that stands for everything previously profiled; it reports no members. */
	public static final CompoundSet	ALL_PROFILED	= new CompoundSet(UUID.fromString("f8562d5e-d61f-4e1f-accb-4ff8f9a79ec6"), "**ALL-PROFILED***", false) {
														public boolean containsMember(CompoundKey member)
														{
															return false;
														}
													};

	/** An empty placeholder compound set. */
	static final ListCompoundSet	EMPTY_SET		= new ListCompoundSet(UUID.fromString("ac8fa7d3-81d0-44f3-aebc-b57e90f93910"), "**EMPTY-MP-SET**", new HashSet());

	/** The source files to use. */
	private Path[]					chosenFiles		= new Path[0];

	/** The set of actual CNX files to be profiled. */
	private Set						cnxFiles		= Collections.emptySet();

	/** The profile operation to be performed. */
	private ProfileOperation		operation		= ProfileOperation.AUTO_FIT;

	/** Indicates the user-specified custom color. */
	private Color					customColor		= Color.BLUE;

	/** Indicates the user-specified amount to scale the spectrum's concentration by. */
	private double					scaleAmount		= 1.0d;

	/** Indicates the set of elements to clear. */
	private EnumSet					clearOps		= EnumSet.noneOf(ClearOperation.class);

	/** The set of compounds to use in the profile operation. */
	private CompoundSet				compoundSource	= EMPTY_SET;

	/** The actual compounds to use in the profile operation. */
	private Set						compounds		= Collections.emptySet();

	BatchProfileModel()
	{
	}

	/**
	 * Lines for clear options, color and scale appear only for the matching operation; for example
	 * CLEAR with FIT and PIN adds "Data to Clear: [FIT, PIN]". The compound count is left off when
	 * the source is ALL_PROFILED, and the last line has no trailing newline.
	 */
	public String getLabel()
	{
		StringBuilder builder = new StringBuilder();

		builder.append("   CNXFiles:            ").append(getCnxFiles().size()).append("\n");
		builder.append("   Operation:           ").append(getOperation()).append("\n");
		builder.append(getOperation() == ProfileOperation.CLEAR ? "   Data to Clear:       " + getClearOps() + "\n" : "");
		builder.append(getOperation() == ProfileOperation.COLOR ? "   Color Chosen:        " + getCustomColor() + "\n" : "");
		builder.append(getOperation() == ProfileOperation.SCALE_CONC ? "   Scale Amount:        " + getScaleAmount() + "\n" : "");
		builder.append("   Src Compound Set:    ").append(getCompoundSource().getName()).append("\n");
		builder.append(getCompoundSource() == ALL_PROFILED ? "" : "   Compounds:           " + getCompounds().size());

		return builder.toString();
	}

	public Path[] getChosenFiles()
	{
		return chosenFiles.clone();
	}

	void setChosenFiles(Path[] files)
	{
		final Path[] f;
		// Null becomes an empty array; otherwise the caller's array is cloned, so later edits to
		// it cannot change the model.
		if (files == null)
			f = new Path[0];
		else
			f = files.clone();

		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Arrays.equals compares element by element, so resubmitting the same paths in a
				// new array sends no notification.
				if (!Arrays.equals(f, chosenFiles))
				{
					chosenFiles = f;
					notifyListeners("bp.chosenfiles");
				}
			}
		});
	}

	public Set getCnxFiles()
	{
		return cnxFiles;
	}

	void setCnxFiles(Set files)
	{
		if (files == null)
			files = new HashSet();

		// ImmutableSet.copyOf throws on null elements, and the immutable copy is what lets
		// getCnxFiles return the field without copying it.
		final Set s = ImmutableSet.copyOf(files);

		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (!s.equals(cnxFiles))
				{
					cnxFiles = s;
					notifyListeners("bp.cnxfiles");
				}
			}
		});
	}

	public ProfileOperation getOperation()
	{
		return operation;
	}

	void setOperation(final ProfileOperation value)
	{
		Preconditions.checkNotNull(value);

		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (operation != value)
				{
					operation = value;
					notifyListeners("bp.profileop");
				}
			}
		});
	}

	public Color getCustomColor()
	{
		return customColor;
	}

	void setCustomColor(final Color value)
	{
		Preconditions.checkNotNull(value);

		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (!customColor.equals(value))
				{
					customColor = value;
					notifyListeners("bp.customcolor");
				}
			}
		});
	}

	public double getScaleAmount()
	{
		return scaleAmount;
	}

	void setScaleAmount(final double value)
	{
		// Zero is accepted; negatives and NaN fail the check and throw IllegalArgumentException,
		// since NaN >= 0 is false.
		Preconditions.checkArgument(value >= 0);

		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (scaleAmount != value)
				{
					scaleAmount = value;
					notifyListeners("bp.scaleamount");
				}
			}
		});
	}

	public EnumSet getClearOps()
	{
		return clearOps.clone();
	}

	void setClearOps(EnumSet ops)
	{
		final EnumSet o = ops == null ? EnumSet.noneOf(ClearOperation.class) : ops.clone();

		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (!clearOps.equals(o))
				{
					clearOps = o;
					notifyListeners("bp.clearops");
				}
			}
		});
	}

	CompoundSet getCompoundSource()
	{
		return compoundSource;
	}

	void setCompoundSource(final CompoundSet value)
	{
		Preconditions.checkNotNull(value);

		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (!GuiUtils.safeEquals(compoundSource, value))
				{
					compoundSource = value;
					notifyListeners("bp.compsrc");
				}
			}
		});
	}

	/**
	 * Identity comparison: only the ALL_PROFILED instance itself counts, not another set with the
	 * same UUID or name.
	 */
	public boolean isAllProfiled()
	{
		return compoundSource == ALL_PROFILED;
	}

	boolean isSourceEmptySet()
	{
		// Compares UUIDs rather than identity, so both EMPTY_SET and every set from
		// createSourceSet return true.
		return EMPTY_SET.getUuid().equals(compoundSource.getUuid());
	}

	static CompoundSet createSourceSet(Set files)
	{
		return new ListCompoundSet(EMPTY_SET.getUuid(), "**MP-SET**", files);
	}

	public Set getCompounds()
	{
		return new HashSet(compounds);
	}

	void setCompounds(Collection compounds)
	{
		// Copying into a fresh HashSet collapses duplicates and detaches the model from the
		// caller's collection; null yields an empty set.
		final Set s = new HashSet();

		if (compounds != null)
			s.addAll(compounds);

		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (!BatchProfileModel.this.compounds.equals(s))
				{
					BatchProfileModel.this.compounds = s;
					notifyListeners("bp.comps");
				}
			}
		});
	}

	public static enum ProfileOperation
	{
		AUTO_FIT, STAR, PIN, COLOR, SCALE_CONC, CLEAR
	}

	public static enum ClearOperation
	{
		FIT, STAR, PIN, COLOR
	}
}
