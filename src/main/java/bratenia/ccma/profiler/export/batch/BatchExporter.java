package bratenia.ccma.profiler.export.batch;

import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.io.cnx.ConnectionModel;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.h.c.c.batchexport.BatchExportSettings;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.export.CompoundInfoCache;
import bratenia.ccma.profiler.export.ExportRowData;
import bratenia.ccma.ui.FileType;
import bratenia.util.command.GraphicsResultTask;
import bratenia.util.log.Log;
import bratenia.util.output.TableWriter;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Exports one kind of profiled data (concentrations, areas, stars...) of many .cnx files into one
 * table: a column per compound and a row per spectrum, or the other way round when transposed.
 * Above the spectra stand the chosen compound attributes, and beside them the chosen spectrum
 * values. The table is written as XLSX, CSV or TSV, by the extension of the target file.
 */
public final class BatchExporter {

    /**
     * Static methods only; never instantiated.
     */
    private BatchExporter() {
    }

    /**
     * Runs the export; must not run on the graphics thread.
     *
     * @return the files that could not be exported, or null if the table could not be written or
     *         the export was cancelled
     */
    public static ImmutableSet<Path> exportBatch(BatchExportSettings settings, DelayDialog dialog,
            ProfilerWindow context) {
        Preconditions.checkNotNull(settings);
        Preconditions.checkNotNull(dialog);

        Path[] files = settings.getExportFiles();
        Set<Path> failed = Sets.newLinkedHashSet();
        List<ExportRowData> rows = Lists.newArrayList();

        // An empty file list skips the loop and goes straight to writing. With four files,
        // progress runs 0.225, 0.45, 0.675, 0.9.
        for (int i = 0; i < files.length; i++) {
            // Checked before each file. A cancel returns null and writes no table; rows already
            // read are dropped.
            if (dialog.getMonitor().isTripped()) {
                return null;
            }
            ExportRowData row = readRow(files[i], settings.getExportType());
            if (row == null) {
                // Kept in input order, each file once even if listed twice.
                failed.add(files[i]);
            } else {
                rows.add(row);
            }
            // Reading takes nine tenths of the progress, writing the rest.
            dialog.getProgress().setValue(0.9 * (i + 1) / files.length);
        }

        final UUID csetId = settings.getCsetFilter();
        CompoundSet filter = null;
        if (csetId != null) {
            // The compound library is read on the graphics thread, since this method runs off it.
            filter = new GraphicsResultTask<CompoundSet>() {
                @Override
                public CompoundSet compute() {
                    return CompoundLibrary.getInstance().getCompoundSet(csetId);
                }
            }.computeOnGraphicsThread();
        }

        List<List<String>> table = buildTable(settings, rows, filter);
        if (settings.isTranspose()) {
            // Transposing after the build turns the attribute and spectrum-value columns into
            // rows.
            table = transpose(table);
        }

        // Progress reaches 1.0 even when writing fails. The failed files are then not returned;
        // null is returned instead.
        boolean written = write(settings.getTargetFile(), table);
        dialog.getProgress().setValue(1.0);
        return written ? ImmutableSet.copyOf(failed) : null;
    }

    /** The row of one file, or null if the file can't be read or holds no usable spectrum. */
    static ExportRowData readRow(Path file, BatchExportSettings.ExportType type) {
        ExportRowData row = null;
        ConnectionModel model = CnxFiles.load(file);
        // A file that does not load, or has no spectrum or no profile, gives no row and counts as
        // failed.
        if (model != null && model.getSpectrum() != null && model.getProfile() != null) {
            try {
                row = new ExportRowData(file, type, model.getSpectrum(), model.getProfile());
            } catch (RuntimeException ex) {
                Log.logWithCause("ERROR: can't export " + file, ex);
            }
        }
        return row;
    }

    /**
     * Builds the table with one record per spectrum. Without a filter every compound of any row
     * gets a column; with one, the members of the compound set do, whether profiled or not.
     */
    static List<List<String>> buildTable(BatchExportSettings settings, List<ExportRowData> rows,
            CompoundSet filter) {
        // Hash order is arbitrary; the columns are sorted below.
        Set<UUID> uuids = Sets.newHashSet();
        Set<UUID> extras = null;
        if (filter == null) {
            for (ExportRowData row : rows) {
                uuids.addAll((Set<UUID>) row.compoundIds());
            }
        } else {
            // Every member of the set gets a column even if no row profiled it. These ids are also
            // handed to the info cache.
            extras = Sets.newHashSet();
            for (Iterator it = filter.getMembers().iterator(); it.hasNext();) {
                extras.add(((CompoundKey) it.next()).getId());
            }
            uuids.addAll(extras);
            for (ExportRowData row : rows) {
                for (UUID uuid : (Set<UUID>) row.compoundIds()) {
                    CompoundKey key = row.compoundFor(uuid);
                    // A row's compound counts only if it has a key and that key is a member of the
                    // set.
                    if (key != null && filter.containsMember(key)) {
                        uuids.add(uuid);
                    }
                }
            }
        }

        final CompoundInfoCache info = new CompoundInfoCache(rows, extras);
        List<UUID> columns = Lists.newArrayList(uuids);
        // Columns by compound name, then by uuid so equal names keep a fixed order.
        Collections.sort(columns, new Comparator<UUID>() {
            @Override
            public int compare(UUID a, UUID b) {
                int result = info.nameFor(a).compareToIgnoreCase(info.nameFor(b));
                return result != 0 ? result : a.compareTo(b);
            }
        });

        List<BatchExportSettings.SpectrumInfo> specInfo = settings.getExtraSpecInfo();
        List<List<String>> table = Lists.newArrayList();

        List<String> header = Lists.newArrayList();
        // The header is the export-type label, then the spectrum-value labels, then one compound
        // name per column.
        header.add(settings.getExportType().getLabel());
        for (BatchExportSettings.SpectrumInfo column : specInfo) {
            header.add(column.getLabel());
        }
        for (UUID uuid : columns) {
            header.add(info.nameFor(uuid));
        }
        table.add(header);

        for (BatchExportSettings.CompoundInfo attribute : settings.getExtraCompInfo()) {
            List<String> record = Lists.newArrayList();
            record.add(attribute.getLabel());
            // Empty cells fill the spectrum-value columns so every record has the same width,
            // which transpose relies on. With 2 spectrum values and 3 compounds, each record has 6
            // fields.
            for (int i = 0; i < specInfo.size(); i++) {
                record.add("");
            }
            for (UUID uuid : columns) {
                record.add(info.attributeFor(uuid, attribute));
            }
            table.add(record);
        }

        for (ExportRowData row : rows) {
            List<String> record = Lists.newArrayList();
            // Only the file name, not the full path, heads each spectrum record.
            record.add(row.getSourcePath().getFileName().toString());
            for (BatchExportSettings.SpectrumInfo column : specInfo) {
                record.add(row.columnText(column));
            }
            for (UUID uuid : columns) {
                record.add(row.compoundText(uuid));
            }
            table.add(record);
        }
        return table;
    }

    /** Swaps rows and columns; all records of the table have the same length. */
    static List<List<String>> transpose(List<List<String>> table) {
        List<List<String>> result = Lists.newArrayList();
        // An empty table gives an empty result. The width comes from the first record.
        int width = table.isEmpty() ? 0 : table.get(0).size();
        for (int c = 0; c < width; c++) {
            List<String> record = Lists.newArrayList();
            for (List<String> row : table) {
                record.add(row.get(c));
            }
            result.add(record);
        }
        return result;
    }

    /** Writes the table in the format the file's extension names; XLSX for any other name. */
    static boolean write(Path target, List<List<String>> table) {
        TableWriter.TableFormat format = TableWriter.TableFormat.XLSX;
        if (FileType.CSV.matches(target)) {
            format = TableWriter.TableFormat.CSV;
        } else if (FileType.TSV.matches(target)) {
            format = TableWriter.TableFormat.TSV;
        }
        // Any IO or runtime failure while opening or writing is logged and reported as false.
        try (OutputStream out = Files.newOutputStream(target);
                TableWriter writer = TableWriter.create(out, format)) {
            for (List<String> record : table) {
                for (String field : record) {
                    writer.writeField(field);
                }
                writer.endRecord();
            }
            return true;
        } catch (IOException | RuntimeException ex) {
            Log.logWithCause("ERROR: can't write " + target, ex);
            return false;
        }
    }
}
