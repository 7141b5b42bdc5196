/*
 * Keeps compounds and compound sets in an embedded Derby database, storing each compound twice as
 * deflated bytes: once in full and once as its smaller Compoundlet form. loadAll must run first:
 * it opens the single shared connection, creates the ODDJOB_TABLES_V1 schema if needed, copies
 * data out of other ODDJOB schemas, and returns every stored compoundlet while filling the entries
 * key cache. The remaining methods share that connection, the entries cache and the broken flag.
 * Writes stay in an open transaction that only beginBatch or a non-broken shutdown commits. A
 * failure rolls back, clears the cache and usually sets broken, after which checked calls refuse
 * to run.
 */
package bratenia.ccma.compoundset.store;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compounds.CompoundsHandler;
import bratenia.ccma.compoundset.CompoundSetBinding;
import bratenia.util.file.PathUtil;
import bratenia.util.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * SQL based set store implementation backed by Derby.
 */
final class DerbyBackend implements SetStore
{
    /**
     * loadSet rejects this id outright; no other method checks it.
     */
    private static final UUID CURSED_UUID = new UUID(Long.MAX_VALUE, Long.MAX_VALUE);
    /**
     * Passed to Derby as the database path in loadAll; an empty directory at this path is deleted
     * before connecting.
     */
    private final Path dbDirectory;
    /**Derby's 'error log'.*/
    private final Path errorLogPath;
    
    /** The connection with the database, or null if it not been opened or has been shutdown.  */
    private Connection connection = null;
    /** The set of ids of persisted compoundlets in the database. Null if the db hasn't been read yet. */
    private Set<CompoundKey> entries = null;
    
    /** If broken is ever set we assume some kind of error happened and all further work should fail. */
    private boolean broken = false;
    
    
    /**
     * dbDirectory must be non-null. The log path is used if it does not exist yet or is writable;
     * if it is null, or it exists and is read-only, a temp file is used instead. As a result,
     * errorLogPath is never null once construction finishes.
     */
    DerbyBackend(Path dbDirectory, Path derbyLogPath)
    {
        Preconditions.checkNotNull(dbDirectory);
        this.dbDirectory = dbDirectory;
        this.errorLogPath = derbyLogPath != null && (!Files.exists(derbyLogPath) || Files.isWritable(derbyLogPath)) 
                ? derbyLogPath 
                : PathUtil.createTempFile("derby");
    }
    
    
    
    
    /**
     * The connection is left open for the later calls, and entries holds the key of every compound
     * row. On any failure the connection is shut down, broken is set and the original throwable is
     * rethrown unchanged.
     */
    @Override
    public List<Compoundlet> loadAll() 
            throws IOException, ClassNotFoundException, IllegalAccessException
            , InstantiationException, SQLException
    {
        assert(errorLogPath != null);
        // Set as system properties before the embedded driver is loaded below, because Derby reads
        // its error stream settings from system properties when it boots.
        System.setProperty("derby.stream.error.file", errorLogPath.toAbsolutePath().toString());
        System.setProperty("derby.stream.error.logSeverityLevel", "20000");
        
        final List<Compoundlet> r;
        try
        {
            // An empty database directory is removed, so that create=true below meets a path that
            // does not exist rather than a bare directory.
            if (Files.exists(dbDirectory) && Files.isDirectory(dbDirectory))
            {
                final DirectoryStream<Path> directoryStream = Files.newDirectoryStream(dbDirectory);
                final boolean dbDirEmpty = !directoryStream.iterator().hasNext();
                directoryStream.close();
                if (dbDirEmpty)
                    PathUtil.deleteFile(dbDirectory);
            }
            
            // Loading and instantiating the embedded driver class lets DriverManager resolve the
            // jdbc:derby URL that follows.
            Class.forName("org.apache.derby.jdbc.EmbeddedDriver").newInstance();
            final String dbPath = dbDirectory.toAbsolutePath().toString();
            // create=true makes a new database if none exists at dbPath; upgrade=true is passed to
            // Derby as a connection attribute alongside it.
            connection = DriverManager.getConnection("jdbc:derby:" + dbPath + ";create=true;"
                    + "upgrade=true;");
            if (connection == null)
                throw new RuntimeException("null database connection");
            
            // With auto-commit off, every later statement joins one open transaction until
            // something calls commit or rollback.
            connection.setAutoCommit(false);
            // The order matters: the current schema must exist and be selected before the copy
            // step saves into it, and readCompounds must see the rows that step added.
            ensureSchema();
            cleanupStaleSchemas();
            r = readCompounds();
        }
        catch(Throwable t)
        {
            shutdown();
            broken = true;
            throw t;
        }
        
        return r;
    }



    /**
     * Creates the schema and both tables only when the schema is missing, then makes it the
     * session's current schema. Several methods query the bare name COMPOUNDS and depend on this
     * SET CURRENT SCHEMA to resolve it.
     */
    private void ensureSchema() throws SQLException
    {
        // Commits any pending work so the DDL below runs in a transaction of its own.
        connection.commit();
        
        boolean schemaExists = false;
        
        final DatabaseMetaData metaData = connection.getMetaData();
        ResultSet rs = metaData.getSchemas(null, null);
        while(rs.next() && !schemaExists)
        {
            // Column 1 of the getSchemas result is the schema name.
            final String schemaName = rs.getString(1);
            schemaExists |= "ODDJOB_TABLES_V1".equals(schemaName);
        }
        rs.close();
        
        
        try
        {
            Statement statement = connection.createStatement();
            if (!schemaExists )
            {
                statement.execute("CREATE SCHEMA ODDJOB_TABLES_V1");
                
                // Sets are keyed by UUID alone, so each set id has at most one row.
                statement.execute("CREATE TABLE ODDJOB_TABLES_V1.COMPOUNDSETS "
                        + "( LEAST_UUID bigint NOT NULL,"
                        + "MOST_UUID bigint NOT NULL,"
                        + "CSET blob NOT NULL,"
                        + "PRIMARY KEY(LEAST_UUID, MOST_UUID) )"
                    );
                
                // SAVE_DATE is part of the key, so the same UUID saved at two different times
                // gives two separate rows. INSERT in save fills these seven columns positionally,
                // in this order.
                statement.execute("CREATE TABLE ODDJOB_TABLES_V1.COMPOUNDS "
                        + "(LEAST_UUID bigint NOT NULL,"
                        + "MOST_UUID bigint NOT NULL,"
                        + "SAVE_DATE bigint NOT NULL,"
                        + "PEAK_BASED boolean NOT NULL,"
                        + "BACKUP_NAME varchar(1024) NOT NULL,"
                        + "XCPD blob NOT NULL,"
                        + "COMPOUNDLET blob NOT NULL,"
                        + "PRIMARY KEY(LEAST_UUID, MOST_UUID, SAVE_DATE) )"
                    );
            }
            statement.execute("SET CURRENT SCHEMA ODDJOB_TABLES_V1");
            statement.close();
            connection.commit();
        }
        catch(Throwable t)
        {
            // Undoes the partly applied DDL so a failed attempt leaves no half-built schema
            // behind.
            connection.rollback();
            throw t;
        }
    }



    /**
     * Copies compound sets and compounds from other schemas whose names start with ODDJOB into the
     * current schema through saveSet and save. It then drops every table in those schemas and the
     * schemas themselves, all inside one transaction. Any failure rolls back and is rethrown
     * unchecked.
     */
    private void cleanupStaleSchemas()
    {
        try
        {
            final Set<String> staleSchemaNames = new TreeSet<>();
            final DatabaseMetaData metaData = connection.getMetaData();
            final SortedSet<String> oddbjobVarSchemas = Sets.newTreeSet();
            final SortedSet<String> oddbjobVNSchemas = Sets.newTreeSet();
            ResultSet rs = metaData.getSchemas(null, null);
            while(rs.next())
            {
                final String schemaName = rs.getString(1);
                if ("ODDJOBV1".equals(schemaName) || "ODDJOBCS".equals(schemaName))
                    oddbjobVarSchemas.add(schemaName);
                // Only one digit is accepted after V, so ODDJOBV3 counts here but ODDJOBV12 does
                // not.
                if (schemaName.matches("ODDJOBV\\d"))
                    oddbjobVNSchemas.add(schemaName);
                if (schemaName.startsWith("ODDJOB") && !"ODDJOB_TABLES_V1".equals(schemaName))
                    staleSchemaNames.add(schemaName);
            }
            rs.close();
            
            // ODDJOBCS takes priority over ODDJOBV1 as the source of sets; when neither schema
            // exists, no sets are copied.
            final String csSchema = oddbjobVarSchemas.contains("ODDJOBCS") 
                    ? "ODDJOBCS" 
                    : oddbjobVarSchemas.contains("ODDJOBV1") 
                            ? "ODDJOBV1" 
                            : null;
            // Picks the name that sorts last. For example, with ODDJOBV1 and ODDJOBV3 present,
            // compounds are read from ODDJOBV3 only.
            final String cpdSchema = oddbjobVNSchemas.isEmpty() 
                    ? null
                    : oddbjobVNSchemas.last();
            
            try 
            {
                connection.commit();
                Statement statement = connection.createStatement(
                        ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

                if (csSchema != null)
                {
                    // The schema name comes from the database's own metadata and is joined
                    // straight into the SQL.
                    statement.execute("SELECT CSET FROM " + csSchema + ".COMPOUNDSETS");
                    rs = statement.getResultSet();
                    while (rs.next())
                    {
                        // A null result from the binding aborts the whole copy; the throw reaches
                        // the rollback below.
                        final CompoundSet cset = 
                                (CompoundSet) new CompoundSetBinding().fromStream(rs.getBinaryStream(1));
                        if (cset != null)
                        {
                            // sets named after a spectrometer frequency are not carried over from ODDJOBV1
                            if (!"ODDJOBV1".equals(csSchema) 
                                    || !cset.getName().matches("(?i)Bratenia \\d{1,6}\\s*MHz.*"))
                                saveSet(cset);
                        }
                        else
                        {
                            rs.close();
                            throw new IllegalStateException("can't parse bytestream!");
                        }
                    }
                    rs.close();
                }

                if (cpdSchema != null)
                {
                    statement.execute("SELECT XCPD FROM " + cpdSchema + ".COMPOUNDS");
                    rs = statement.getResultSet();
                    while (rs.next())
                    {
                        final Compound c;
                        // Compound bytes from ODDJOBV1 are decoded as stored. Bytes from any other
                        // source schema are inflated first.
                        if ("ODDJOBV1".equals(cpdSchema))
                            c =
                               (Compound) new CompoundsHandler().fromBytes(rs.getBytes(1));
                        else
                            c = 
                                (Compound) new CompoundsHandler().fromBytes(inflate(rs.getBytes(1)));
                        if (c != null)
                            save(c);
                        else
                        {
                            rs.close();
                            throw new IllegalStateException("can't parse bytestream!");
                        }
                    }
                    rs.close();
                }
                
                for(String schema : staleSchemaNames)
                {
                    // Column 3 of the getTables result is the table name. Every table must be
                    // dropped first, because DROP SCHEMA with RESTRICT fails on a schema that
                    // still has objects in it.
                    rs = metaData.getTables(null, schema, null, null);
                    while(rs.next())
                        statement.execute("DROP TABLE " + schema + "." + rs.getString(3));
                    rs.close();
                    statement.execute("DROP SCHEMA " + schema + " RESTRICT");
                }
                statement.close();
                connection.commit();
            }
            catch(Throwable t)
            {
                connection.rollback();
                throw t;
            }

        }
        catch(Throwable t)
        {
            throw sneakyThrow(t);
        }
    }
    
    
    /**
     * Reads the ids of all compounds in the database and returns their compoundlets.
     * 
     * @returns The list of compoundlets in the database. 
     * LEAVES THE CONNECTION IN AN UNCOMMITTED STATE! ROLLBACK OR COMMIT IT YOURSELF.
     */
    private List<Compoundlet> readCompounds()
    {
        // Rebuilds entries from scratch, so keys cached earlier are discarded. Each row's
        // COMPOUNDLET blob is inflated and collected, and all of them are decoded in one
        // fromStreams call. That call must return exactly one compound per row: for 3 rows, any
        // result other than 3 compounds is reported as a corrupt database. Checked exceptions
        // escape through sneakyThrow.
        final List<Compoundlet> r;
        try 
        {
           final Statement statement = connection.createStatement(
                   ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
           final ResultSet rs = statement.executeQuery("SELECT MOST_UUID, LEAST_UUID, "
                   + "SAVE_DATE, PEAK_BASED, BACKUP_NAME,"
                   + "COMPOUNDLET FROM COMPOUNDS");
           final List<InputStream> bytestreams= Lists.newLinkedList();
           entries = Sets.newHashSet();
           while(rs.next())
           {
               // Column 1 is MOST_UUID and column 2 is LEAST_UUID, matching the (most, least)
               // argument order of the UUID constructor.
               final CompoundKey id = new CompoundKey(
                       new UUID(rs.getLong(1), rs.getLong(2)), 
                       rs.getLong(3), rs.getBoolean(4), rs.getString(5));
               entries.add(id);
               bytestreams.add(new ByteArrayInputStream(inflate(rs.getBytes(6))));
           }
           rs.close();
           statement.close();
           final int size = entries.size();
           final List<Compoundlet> compoundList = new ArrayList<Compoundlet>(size);
           if (size != 0)
           {
               final List<Compound> cpds = new CompoundsHandler().fromStreams(bytestreams);
               if (cpds == null || cpds.size() != size)
                   throw new IOException("database is corrupt!");

               for(int i = 0; i < cpds.size(); i++)
               {
                   compoundList.add((Compoundlet)cpds.get(i));
                   // The compounds are added to the list in the order fromStreams returns them.
                   assert entries.contains(cpds.get(i).getKey());
               }
           }
           r = compoundList;
        }  
        catch(Throwable t)
        {
            throw sneakyThrow(t);
        }
        
        return r;
    }



    @Override
    public boolean shutdown()
    {
        // Commits pending work unless broken is set, in which case it rolls back. Either way, the
        // finally block clears the cache and the connection and leaves broken set, so every later
        // call that runs checkNotBroken throws. The method returns false if closing or stopping
        // Derby fails.
        boolean clean_shutdown = true;
        try
        {
            if (connection != null)
            {
                if (broken)
                    connection.rollback();
                else
                    connection.commit();
                connection.close();
            }
            broken = false;
        }
        catch (SQLException ex)
        {
            Log.logWithCause("Unexpected error closing dbConnection.", ex);
            clean_shutdown = false;
        }
        finally
        {
            entries = null;
            connection = null;
            broken = true;
        }
        
        try
        {
            // On success, Derby's system-wide shutdown signals with an SQLException carrying state
            // XJ015. Getting a connection back instead means the engine did not stop.
            DriverManager.getConnection("jdbc:derby:;shutdown=true");
            Log.log("derby shutdown call failed");
            clean_shutdown = false;
        }
        catch (SQLException ex)
        {
            if ("XJ015".equals(ex.getSQLState()))
                clean_shutdown = true;
            else
            {
                Log.logWithCause("Unexpected shutting down derby.", ex);
                clean_shutdown = false;
                broken = true;
            }
        }
        return clean_shutdown;
    }



    @Override
    public boolean containsId(final CompoundKey key)
    {
        checkNotBroken();
        if (key == null)
            throw new IllegalArgumentException();
        
        try
        {
            if (entries == null)
                readCompounds();
            assert(entries != null);
            return entries.contains(key);
        }
        catch(Throwable t)
        {
            // rollback clears entries, so a failed lookup never leaves a half-built cache behind.
            rollback();
            broken = true;
            throw t;
        }
    }



    @Override
    public int count()
    {
        checkNotBroken();
        try
        {
            if (entries == null)
                readCompounds();
            assert(entries != null);
            return entries.size();
        }
        catch(Throwable t)
        {
            rollback();
            broken = true;
            throw t;
        }
    }



    @Override
    public CompoundKey[] getIds()
    {
        checkNotBroken();
        try
        {
            if (entries == null)
                readCompounds();
            assert (entries != null);
            return entries.toArray(new CompoundKey[entries.size()]);
        }
        catch (Throwable t)
        {
            rollback();
            broken = true;
            throw t;
        }
    }



    
    
    @Override
    public Compound loadById(CompoundKey lookFor)
            throws SQLException
    {
        checkNotBroken();
        if (!containsId(lookFor))
            throw new IllegalArgumentException();
        
        final Compound c;
        try
        {
            final PreparedStatement ps = connection.prepareStatement("SELECT XCPD FROM COMPOUNDS WHERE "
                    + "LEAST_UUID = ? AND MOST_UUID = ? AND SAVE_DATE = ?");
            {
                ps.setLong(1, lookFor.getId().getLeastSignificantBits());
                ps.setLong(2, lookFor.getId().getMostSignificantBits());
                ps.setLong(3, lookFor.getTime());
                ResultSet rs = ps.executeQuery();
                if (rs.next())
                {
                    final Compound xcpd = (Compound) new CompoundsHandler().fromBytes(inflate(rs.getBytes(1)));
                    if (xcpd != null)
                        c = xcpd;
                    else
                    {
                        rs.close();
                        ps.close();
                        throw new IllegalStateException("can't parse byte stream!");
                    }
                }
                else
                {
                    rs.close();
                    ps.close();
                    throw new IllegalStateException("xcpd is unexpectedly missing");
                }
                rs.close();
                ps.close();
            }
        }
        catch(Throwable t)
        {
            rollback();
            broken = true;
            throw t;
        }
        
        return c;
    }
    
    
    
    
    @Override
    public void deleteById(CompoundKey cpdKey) throws SQLException
    {
        checkNotBroken();
        if (cpdKey ==  null)
            throw new IllegalArgumentException();
        if (!containsId(cpdKey))
            throw new IllegalArgumentException();
        
        PreparedStatement ps = null;
        final long leastBits = cpdKey.getId().getLeastSignificantBits();
        final long mostBits = cpdKey.getId().getMostSignificantBits();
        final long saveDate = cpdKey.getTime();
        try
        {
            ps = connection.prepareStatement("DELETE FROM COMPOUNDS WHERE "
                    + "LEAST_UUID = ? AND MOST_UUID = ? AND SAVE_DATE = ?");
            ps.setLong(1, leastBits);
            ps.setLong(2, mostBits);
            ps.setLong(3, saveDate);
            ps.executeUpdate();
            ps.close();
            
            entries.remove(cpdKey);
        }
        catch(Throwable t)
        {
            rollback();
            broken = true;
            throw t;
        }
    }
    
    
    
    
    @Override
    public void save(Compound c) throws SQLException
    {
        checkNotBroken();
        // Compoundlets are refused, because each row needs the full compound to derive both the
        // XCPD and COMPOUNDLET blobs.
        if (c == null || c instanceof Compoundlet)
            throw new IllegalArgumentException();
        
        PreparedStatement ps = null;
        final CompoundKey id = c.getKey();
        final long leastBits = id.getId().getLeastSignificantBits();
        final long mostBits = id.getId().getMostSignificantBits();
        final long saveDate = id.getTime();
        // Both blobs are serialised and deflated before the try block, so an encoding failure here
        // neither rolls back nor sets broken.
        final byte[] xcpdBytes = deflate(new CompoundsHandler().toBytes(c));
        final byte[] cpdletBytes = deflate(new CompoundsHandler().toBytes(new Compoundlet(c)));
        
        try
        {
            // A key already in the cache is updated in place. Otherwise a row is inserted and the
            // key is added to the cache.
            if (containsId(id))
            {
                ps = connection.prepareStatement("UPDATE COMPOUNDS SET XCPD=?, COMPOUNDLET=?, "
                        + "PEAK_BASED=?, BACKUP_NAME=?"
                        + " WHERE LEAST_UUID = ? AND"
                        + " MOST_UUID = ? AND SAVE_DATE = ?");
                
                ps.setBytes(1, xcpdBytes);
                ps.setBytes(2, cpdletBytes);
                ps.setBoolean(3, c.isPeak());
                ps.setString(4, c.getName());
                ps.setLong(5, leastBits);
                ps.setLong(6, mostBits);
                ps.setLong(7, saveDate);
                ps.executeUpdate();
                ps.close();
                
            }
            else
            {
                ps = connection.prepareStatement("INSERT INTO COMPOUNDS VALUES (?,?,?,?,?,?,?)");
                ps.setLong(1, leastBits);
                ps.setLong(2, mostBits);
                ps.setLong(3, saveDate);
                ps.setBoolean(4, c.isPeak());
                ps.setString(5, c.getName());
                ps.setBytes(6, xcpdBytes);
                ps.setBytes(7, cpdletBytes);
                ps.executeUpdate();
                ps.close();
                
                entries.add(id);
            }
        }
        catch(Throwable t)
        {
            rollback();
            broken = true;
            throw t;
        }
    }
    
    
    
    
    @Override
    public void saveSet(CompoundSet set) throws SQLException
    {
        checkNotBroken();
        if (set == null)
            throw new IllegalArgumentException();
        
        final UUID id = set.getUuid();
        final long leastBits = id.getLeastSignificantBits();
        final long mostBits = id.getMostSignificantBits();
        final byte[] cSetBytes = new CompoundSetBinding().toBytes(set);
        
        PreparedStatement ps = null;
        try
        {
            ps = connection.prepareStatement("DELETE FROM ODDJOB_TABLES_V1.COMPOUNDSETS WHERE "
                    + "LEAST_UUID = ? AND MOST_UUID = ?");
            ps.setLong(1, leastBits);
            ps.setLong(2, mostBits);
            ps.executeUpdate();
            ps.close();

            ps = connection.prepareStatement("INSERT INTO ODDJOB_TABLES_V1.COMPOUNDSETS"
                    + " VALUES (?,?,?)");
            ps.setLong(1, leastBits);
            ps.setLong(2, mostBits);
            ps.setBytes(3, cSetBytes);
            ps.executeUpdate();
            ps.close();
        }
        catch(Throwable t)
        {
            rollback();
            broken = true;
            throw t;
        }
    }
    
    
    
    
    @Override
    public CompoundSet loadSet(final UUID setId) throws SQLException
    {
        checkNotBroken();
        if (setId == null)
            throw new IllegalArgumentException();
        
        final CompoundSet cs;
        boolean closedGracefully = false;
        try
        {
            if (CURSED_UUID.equals(setId))
                throw new RuntimeException("Received CURSED uuid! ARGH IT BURNS!");
            final PreparedStatement ps = connection.prepareStatement("SELECT CSET FROM ODDJOB_TABLES_V1.COMPOUNDSETS "
                    + "WHERE LEAST_UUID = ? AND MOST_UUID = ?");
            ps.setLong(1, setId.getLeastSignificantBits());
            ps.setLong(2, setId.getMostSignificantBits());
            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                final CompoundSet cset = 
                        (CompoundSet) new CompoundSetBinding().fromStream(rs.getBinaryStream(1));
                if (cset != null)
                    cs = cset;
                else
                {
                    rs.close();
                    ps.close();
                    throw new IllegalStateException("can't parse byte stream!");
                }
            }
            else
            {
                rs.close();
                ps.close();
                closedGracefully = true;
                throw new IllegalStateException("cset doesn't exist");
            }
            rs.close();
            ps.close();
        }
        catch(Throwable t)
        {
            rollback();
            if (!closedGracefully)
                broken = true;
            throw t;
        }
        
        return cs;
    }
    
    
    
    
    @Override
    public void deleteSet(final UUID setId) throws SQLException
    {
        checkNotBroken();
        if (setId == null)
            throw new IllegalArgumentException();
        
        final long leastBits = setId.getLeastSignificantBits();
        final long mostBits = setId.getMostSignificantBits();
        boolean nonFatal = false;
        try
        {
            PreparedStatement ps = connection.prepareStatement("SELECT MOST_UUID FROM ODDJOB_TABLES_V1.COMPOUNDSETS "
                    + "WHERE LEAST_UUID = ? AND MOST_UUID = ?");
            ps.setLong(1, setId.getLeastSignificantBits());
            ps.setLong(2, setId.getMostSignificantBits());
            ResultSet rs = ps.executeQuery();
            boolean empty = !rs.next();
            rs.close();
            ps.close();
            if (empty)
            {
                nonFatal = true;
                throw new IllegalStateException("cset doesn't exist in db");
            }

            ps = connection.prepareStatement("DELETE FROM ODDJOB_TABLES_V1.COMPOUNDSETS WHERE"
                        + " LEAST_UUID = ? AND MOST_UUID = ?");
            ps.setLong(1, leastBits);
            ps.setLong(2, mostBits);
            ps.executeUpdate();
            ps.close();
        }
        catch(Throwable t)
        {
            rollback();
            if (!nonFatal)
                broken = true;
            throw t;
        }
    }
    
    
    
    @Override
    public UUID[] getAllIds()
    {
        try
        {
            checkNotBroken();
            final List<UUID> r = Lists.newLinkedList();
            try
            {
                Statement s = connection.createStatement(
                        ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                final ResultSet rs = s.executeQuery("SELECT LEAST_UUID, MOST_UUID FROM "
                        + "ODDJOB_TABLES_V1.COMPOUNDSETS");
                while (rs.next())
                    r.add(new UUID(rs.getLong(2), rs.getLong(1)));
                rs.close();
                s.close();
            }
            catch (Throwable t)
            {
                rollback();
                broken = true;
                throw t;
            }
            return r.toArray(new UUID[r.size()]);
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }




    @Override
    public void beginBatch() throws SQLException
    {
        checkNotBroken();
        try
        {
            connection.commit();
        }
        catch(Throwable t)
        {
            rollback();
            broken = true;
            throw t;
        }
    }




    @Override
    public void rollback()
    {
        try
        {
            if (connection != null)
                connection.rollback();
        }
        catch(Throwable t)
        {
            broken = true;
            Log.logWithCause("Attempt to rollback derby backend failed.", t);
        }
            
        entries = null;
    }



    private void checkNotBroken()
    {
        if (broken)
            throw new IllegalStateException(getClass().getSimpleName() + " has had "
                    + "errors and is now broken.");
    }
    
    
    
    /**
     * Unzips the b parameter.
     * 
     * @param b The bytes to unzip.
     * @return The unzipped bytes.
     */
    private static final byte[] inflate(byte[] b)
    {
        Preconditions.checkNotNull(b);
        if (b.length == 0)
            return b;
        
        final Inflater decompressor = new Inflater();
        decompressor.setInput(b);
        
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(b.length);
        
        byte[] blars = new byte[1024];
        while(!decompressor.finished())
        {
            try
            {
                final int resultLength = decompressor.inflate(blars);
                baos.write(blars, 0, resultLength);
            }
            catch(DataFormatException dfe)
            {
                throw new RuntimeException(dfe);
            }
        }
        try
        {
            baos.close();
        }
        catch(IOException ioe)
        {
            throw new RuntimeException(ioe);
        }
        return baos.toByteArray();
    }
    
    
    /**
     * Zips the b parameter.
     * 
     * @param b The bytes to zip.
     * @return The zipped bytes.
     */
    private static final byte[] deflate(final byte[] b)
    {
        final Deflater compressor = new Deflater();
        compressor.setLevel(Deflater.BEST_COMPRESSION);
        compressor.setInput(b);
        compressor.finish();
        final ByteArrayOutputStream os = new ByteArrayOutputStream(b.length);
        byte[] blars = new byte[1024];
        while(!compressor.finished())
        {
            final int resultLength = compressor.deflate(blars);
            os.write(blars, 0, resultLength);
        }
        try
        {
            os.close();
        }
        catch(IOException ioe)
        {
            throw new RuntimeException(ioe);
        }
        return os.toByteArray();
    }
    
    
    /**
     * Rethrows any throwable, checked or not, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
