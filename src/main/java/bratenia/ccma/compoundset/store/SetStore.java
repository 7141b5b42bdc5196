package bratenia.ccma.compoundset.store;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compoundset2.CompoundSet;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

/**
 * Storage operations for compounds and compound sets
 */
interface SetStore {

    /**
     * Loads the store contents
     * 
     * @return the loaded items
     * @throws IOException
     * @throws ClassNotFoundException 
     * @throws IllegalAccessException 
     * @throws InstantiationException 
     * @throws SQLException
     */
    List loadAll() throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, SQLException; 
    
    /**
     * Is the store fully initialized
     */
    boolean shutdown();

    /**
     * @return an array of all the known compound keys
     * 
     */
    CompoundKey[] getIds();
    
    /**
     * Is the key in the store
     * 
     * @param key
     */
    boolean containsId(CompoundKey key); 
    
    /**
     * Return the number of stored compounds
     */
    int count();
    
    /**
     * Save one compound
     * 
     * @param compound
     * @throws SQLException
     */
    void save(Compound compound) throws SQLException;
    
    /**
     * Return one compound
     * 
     * @param id
     * @throws SQLException
     */
    Compound loadById(CompoundKey id) throws SQLException;
    
    /**
     * Delete a compound
     * 
     * @param id
     * @throws SQLException
     */
    void deleteById(CompoundKey id) throws SQLException;
    
    /**
     * Save a compound set
     * 
     * @param set
     * @throws SQLException
     */
    void saveSet(CompoundSet set) throws SQLException;
    
    /**
     * Return a compound set
     * 
     * @param setId
     * @throws SQLException
     */
    CompoundSet loadSet(UUID setId) throws SQLException;
    
    /**
     * Delete a compound set
     * 
     * @param setId
     * @throws SQLException
     */
    void deleteSet(UUID setId) throws SQLException;
    
    /**
     * Return the ids of all stored sets
     */
    UUID[] getAllIds();
    
    /**
     * Initiate a batch
     * 
     * @throws SQLException
     */
    void beginBatch()  throws SQLException;
    
    /**
     * Conclude a batch
     */
    void rollback();
}
