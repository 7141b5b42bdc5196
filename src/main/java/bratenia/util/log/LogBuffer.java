package bratenia.util.log;

import bratenia.util.Strings;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class is similar to ByteArrayOutputStream, but it keeps only a
 * limited amount of recent text.<p>
 * <p/>
 * The oldest text beyond the limit is discarded so that the
 * client process doesn't run out of memory
 */
public final class LogBuffer extends java.io.ByteArrayOutputStream {

    /**
     * The <code>LogBuffer</code>'s current buffer.  When the accumulated message
     * gets larger than the limit, the oldest part is discarded.
     */
    private final StringBuilder pending;

    /**
     * the "high-water-mark" limit
     */
    private final int limit;

    /**
     * The dumped ("old") part of the message.
     */
    private String dumped;

    /**
     * will be set once text has been discarded because the
     * pending buffer exceeded the limit
     */
    private boolean truncated;

    /**
     * constructor sets the maximum number of characters kept
     * in the pending buffer
     */
    public LogBuffer( int maxSize ) {
        // Only the last limit characters of pending are kept; older ones are dropped, not moved to
        // dumped.
        pending = new StringBuilder();
        dumped = "";
        truncated = false;
        // The fields above are already assigned when this throws, but the object is never
        // returned.
        if( maxSize < 1 )
            throw new IllegalArgumentException();
        this.limit = maxSize;
    }


    /**
     * returns the current contents of the log,
     * but may not include the entire log if
     * text had to be discarded to stay within the maximum size
     * parameter with which this object was constructed.
     */
    public synchronized String getContents() {
        // Pulls unflushed bytes into pending first so the latest writes are included.
        flush();
        String recent = pending.toString();
        if( truncated ) {
            // If nothing is pending, return the dumped contents.
            if( recent.isEmpty() ) {
                return dumped;
            }

            // Otherwise append the pending text behind a notice
            // that text was discarded.
            return dumped +
                    "\n\n" +
                    "EARLIER PARTS OF THIS LOG WERE DUMPED TO CONSERVE MEMORY...\n" +
                    "the remainder of the log follows...\n" +
                    "\n" + recent;
        }
        return dumped + recent;
    }


    /**
     * moves the entire pending buffer to the dumped
     * part of the log
     */
    public synchronized void spill() {
        flush();
        String moved = pending.toString();
        // Holds because flush trims pending to at most limit characters.
        assert( moved.length() <= this.limit);
        dumped += moved;
        // Deleting limit characters clears all of pending, given the assertion above.
        pending.delete( 0, this.limit );
    }


    /**
     * logs the text as bytes for future inclusion
     * in the output stream
     */
    public void appendText( String inbound ) {
        if( !Strings.isBlank( inbound ) ) {
            // Uses the platform default charset; flush decodes with the same default.
            byte buf[] = inbound.getBytes();
            write( buf, 0, buf.length );
        }
    }

    /**
     * overrides superclass write method by calling
     * <code>flush()</code> if the temporary buffer begins
     * to contain too much data
     *
     * @see LogBuffer#write(byte[], int, int)
     */
    @Override
    public void write( byte[] buffer ) throws IOException {
        // Not synchronized; it relies on super.write(byte[]) calling the synchronized
        // three-argument write.
        super.write( buffer );
        spillIfLarge();
    }


    /**
     * overrides superclass write method by calling
     * <code>flush()</code> if the temporary buffer begins
     * to contain too much data
     * <p/>
     * synchronized to force thread coord
     */
    @Override
    public synchronized void write( byte[] buffer, int idx, int len ) {
        super.write( buffer, idx, len );
        spillIfLarge();
    }


    /**
     * overrides superclass write method by calling
     * <code>flush()</code> if the temporary buffer begins
     * to contain too much data
     * <p/>
     * synchronized to force thread coord
     */
    @Override
    public synchronized void write( int oneByte ) {
        super.write( oneByte );
        spillIfLarge();
    }


    /**
     * returns the number of unflushed bytes plus
     * the length of the pending buffer
     *
     * @return the unflushed bytes plus the pending characters,
     *         not counting the dumped string
     */
    @Override
    public synchronized int size() {
        // Mixes bytes and characters, which match only for single-byte text.
        return super.size() + pending.length();
    }


    /**
     * <code>reset()</code> is unsupported since letting go of
     * any information to the memory "bit bucket" damages the
     * completeness of the log
     */
    @Override
    public synchronized void reset() {
        throw new UnsupportedOperationException();
    }


    /**
     * toByteArray() is not supported; the contents
     * are available through getContents()
     */
    @Override
    public synchronized byte[] toByteArray() {
        throw new UnsupportedOperationException();
    }


    /**
     * toString(String) is not supported; the contents
     * are available through getContents()
     */
    @Override
    public synchronized String toString( String encoding ) {
        throw new UnsupportedOperationException();
    }


    /**
     * writeTo(OutputStream) is not supported; the contents
     * are available through getContents()
     */
    @Override
    public synchronized void writeTo( OutputStream out ) {
        throw new UnsupportedOperationException();
    }


    /**
     * returns the same text as getContents()
     */
    @Override
    public synchronized String toString() {
        return getContents();
    }

    /**
     * Moves the unflushed bytes into the pending buffer and
     * discards the oldest characters beyond the limit specified
     * in the constructor
     *
     * @see LogBuffer#LogBuffer(int)
     */
    public synchronized void flush() {
        // Bytes are decoded in chunks, so a multi-byte character split across a flush can be
        // garbled.
        String tmp = super.toString();
        super.reset();
        pending.append( tmp );
        // Example: limit 1000, pending grows to 1300, so the first 300 characters are deleted and
        // truncated is set.
        int exceeded = pending.length() - limit;
        if( exceeded > 0 ) {
            pending.delete( 0, exceeded );
            truncated = true;
        }
    }

    /**
     * Flushes once more unflushed bytes have accumulated
     * than the threshold.
     */
    private void spillIfLarge() {
        // Keeps the raw byte buffer small between flushes, whatever the limit.
        final int childByteSpillThreshold = 512;
        if( super.size() > childByteSpillThreshold ) {
            flush();
        }
    }

}
