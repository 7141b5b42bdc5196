package bratenia.ccma.stream;

import bratenia.util.command.GraphicsThreads;
import bratenia.util.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.EOFException;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import lombok.SneakyThrows;

/**
 * Read-only file holding several named character streams, which are located through an index stream.
 */
public final class MultiStreamFile {

	private final PagedChannel channel;
	private final Path path;
	/**
	 * Maps each stream name to the file position where that stream starts, sorted by name. After
	 * loading, it always holds the index stream itself.
	 */
	private final Map index = Maps.newTreeMap();
	private boolean open = false;

	/**
	 * Opens the multi-stream file at the given location and loads its index.
	 */
	private MultiStreamFile(Path path) {
		GraphicsThreads.checkGraphicsThread(false);
		Preconditions.checkNotNull(path);
		this.path = path;

		// If the channel cannot be opened, construction throws. open() turns that into a null
		// result.
		boolean ok = true;
		channel = new PagedChannel(path);
		open = true;

		if (ok) {
			ok = loadIndex();
		}

		if (!ok) {
			throw new IllegalStateException("Initialization error occured.");
		}

		// loadIndex returns true only when the index stream entry was found.
		assert(index.containsKey(INDEX_STREAM));
	}

	/**
	 * Closes the file if the caller did not.
	 */
	@Override
	public void finalize() throws Throwable {
		if (open) {
			Log.log("Warning: close() was not called on the MultiStreamFile: " + path);
			close();
		}
		super.finalize();
	}

	/**
	 * Opens the given path as a multistream file. Returns null if the path doesn't exist or can't be read.
	 */
	public static MultiStreamFile open(Path path) {
		GraphicsThreads.checkGraphicsThread(false);
		// A missing path gives null. Any failure during construction is logged and also gives
		// null.
		if ((path == null) || !Files.exists(path)) {
			return (null);
		} else {
			MultiStreamFile ret = null;
			try {
				ret = new MultiStreamFile(path);
			} catch (Exception e) {
				Log.logWithCause("Couldn't create a MultiStreamFile out of " + path, e);
				ret = null;
			}
			return (ret);
		}
	}

	/**
	 * Closes the open reader, if any, and the file.
	 */
	public void close() throws IOException {
		if (!open) {
			return;
		}
		// MsfReader.close clears currentReader, which the assert below relies on.
		if (null != currentReader) {
			((MsfReader) currentReader).close();
		}
		assert(null == currentReader) : "stream should be null now";
		channel.close();
		open = false;
	}

	/**
	 * Name of the stream that holds the index.
	 */
	private static final String INDEX_STREAM = "--==index==--";

	/**
	 * Outstanding reader/writer ("stream") on this file. If null, no writer/reader is outstanding.
	 */
	private Object currentReader;

	/**
	 * Loads the stream index from the file. Returns false if the index can't be read or is corrupt.
	 */
	private boolean loadIndex() {
		boolean ret = false;
		if (null != currentReader) {
			Log.log("Can't loadStreamIndex if a reader/writer is open");
		} else {
			try {
				try (Reader stream = createReader(INDEX_STREAM);) {
					if (null != stream) {
						ret = false;
						LineNumberReader lineR = new LineNumberReader(stream);
						index.clear();
						while (true) {
							// The index is read as pairs of lines: a name, then a decimal start
							// position, for example "data" and "4096". Running out of lines at a
							// name line ends the index.
							String streamName = lineR.readLine();
							String streamLocString = lineR.readLine();
							Long streamLoc = null;
							try {
								streamLoc = new Long(streamLocString);
							} catch (NumberFormatException e) {
								streamLoc = null;
							}
							if (streamName == null) {
								// check that we're ok
								if (!index.containsKey(INDEX_STREAM)) {
									throwCorrupt();
								}
								ret = true;
								break;
							}
							// The name must be non-blank and the position must lie between 0 and
							// the file length inclusive. Any other pair marks the file corrupt.
							if ((null == streamLocString) || (null == streamLoc) || (null == streamName) || "".equals(streamName.trim()) || (streamLoc > channel.getLength()) || (streamLoc < 0)) {
								throwCorrupt();
							}
							// A name that appears twice is also treated as corruption.
							if (index.containsKey(streamName)) {
								throwCorrupt();
							}
							// not broken
							index.put(streamName, streamLoc);
						}
					} else {
						Log.log("Couldn't obtain index stream reader");
					}
				}
			} catch (IOException ex) {
				Log.logException(ex);
			}
		}
		return (ret);
	}

	/**
	 * Gets a human readable representation of the Stream file
	 */
	@Override
	public String toString() {
		return ("[MultiStreamFile: " + path + "]");
	}

	/**
	 * Utility method that throws the IOException for a corrupt MSF file.
	 */
	private void throwCorrupt() throws IOException {
		throw new IOException("Found Corrupt MultiStreamFile");
	}

	/**
	 * Creates a reader for the named stream. Returns null if the stream doesn't exist, can't be opened or another reader is still open.
	 */
	public Reader createReader(String streamID) {
		Reader ret = null;
		if ((streamID == null) || "".equals(streamID.trim())) {
			throw new IllegalArgumentException("Can't use empty identifier");
		} else {
			if (!open) {
				Log.log("Warning: can't create reader from closed MSF.");
				ret = null;
			}
			if (null != currentReader) {
				Log.log("Tried to create reader when this MultiStreamFile" + "already has a CharacterStream open: " + currentReader);
				Log.log("Close " + currentReader + " first.");
				ret = null;
			} else {
				// look up where the stream starts; the index stream starts at the beginning of the file
				Long streamLoc;
				// The index stream is looked up at position 0, since it must be readable before
				// the index exists.
				if (INDEX_STREAM.equals(streamID)) {
					streamLoc = 0L;
				} else {
					streamLoc = (Long) index.get(streamID);
				}
				if (null == streamLoc) {
					Log.log("Warning: \"" + streamID + "\" is not a valid character stream in " + this.toString());
					ret = null;
				} else {
					try {
						ret = new MsfReader(streamLoc, streamID);
						// The new reader blocks all other readers until it is closed.
						currentReader = ret;
					} catch (IOException ex) {
						Log.logWithCause("Couldn't get MSFReader \"" + streamID + "\"", ex);
						ret = null;
					}
				}
			}
		}
		return (ret);
	}

	/**
	 * Returns the names of the streams in the file, without the index stream.
	 */
	public Set streamNames() {
		TreeSet ret = Sets.newTreeSet();
		ret.addAll(index.keySet());
		// The index stream is an internal entry, so callers never see it.
		ret.remove(INDEX_STREAM);
		return (ret);
	}

	/**
	 * Returns whether the index holds a stream of the given name.
	 */
	public boolean hasStream(String streamName) {
		return (index.containsKey(streamName));
	}

	/**
	 * Reader for an MSFFile.
	 */
	private final class MsfReader extends Reader {

		private final String streamName;
		private boolean atEnd = false;

		/**
		 * Creates an MSFReader.
		 */
		public MsfReader(long location, String streamName) throws IOException {

			if (location < 0) {
				throw new IllegalArgumentException("MSFReader can't have negative starting location");
			}
			if ((null == streamName) || "".equals(streamName.trim())) {
				throw new IllegalArgumentException("Can't have empty name");
			}
			this.streamName = streamName;
			// Every stream must begin with character 28 after adjustment; any other start is
			// corrupt.
			channel.seek(location);

			// check magic cookie
			char first = channel.readChar();
			if (first != 28) {
				Log.log("BAD START?: " + Integer.toHexString(first));
				throwCorrupt();
			}
		}

		@Override
		public void finalize() throws Throwable {
			close();
			super.finalize();
		}

		/**
		 * Releases this reader from the file; the file itself stays open.
		 */
		@Override
		public void close() {
			if (MultiStreamFile.this.currentReader == this) {
				MultiStreamFile.this.currentReader = null;
			}
		}

		@Override
		public boolean ready() {
			return (true);
		}

		/**
		 * Reads characters of this stream. Character 30 ends the stream, character 29 is followed by
		 * the position at which the stream goes on, and character 28 may only start a stream.
		 */
		@Override
		public int read(char[] cbuf, int off, int len) throws IOException {
			int ret = 0;

			if (off < 0) {
				throw new IllegalArgumentException("Can't write this array!");
			}

			final int stop = off + len;
			int ch;
			int loc;
			loop: for (loc = off; loc < stop; loc++) {
				if (atEnd) {
					break loop;
				}
				try {
					ch = channel.readChar();
				} catch (EOFException ex) {
					atEnd = true;
					break loop;
				}
				if (ch == 30) {
					atEnd = true;
					break loop;
				} else if (ch == 29) {
					long sl;
					sl = channel.readLong();
					// Character 29 is followed by an 8-byte, unadjusted target position that must
					// lie within the file.
					if ((sl < 0) || (sl > channel.getLength())) {
						throwCorrupt();
					}
					channel.seek(sl);
					// the jump fills no slot of the buffer
					loc--;
				} else if (ch == 28) {
					throwCorrupt();
				} else {
					cbuf[loc] = (char) ch;
					ret += 1;
				}
			}

			// handle EOF processing
			if (atEnd) {
				atEnd = true;
				// -1 is returned only when the end is reached without any character read in this
				// call. Otherwise the partial count is returned first.
				if (0 == ret) {
					ret = -1;
				}
			}
			return (ret);
		}

		@Override
		public String toString() {
			return ("[MSFReader: " + streamName + "]");
		}

	}

	/**
	 * Reads the file through one cached page, decoding characters by their position in the file.
	 */
	private final static class PagedChannel {

		private final FileChannel channel;
		private final ByteBuffer page;
		private final static int PAGESIZE = 1024;
		private long pageStart;
		private final static long char_marker_size = 2L;
		private final static long long_marker_size = 8L;

		/**
		 * Constructs a new PagedChannel that reads the given file.
		 */
		@SneakyThrows
		PagedChannel(Path path) {
			super();
			Preconditions.checkNotNull(path);
			// The channel is opened read-only, and its length is fixed at open.
			channel = FileChannel.open(path, StandardOpenOption.READ);
			pageStart = -1;
			length = channel.size();
			page = ByteBuffer.wrap(new byte[PAGESIZE]);
			page.rewind();
		}

		/**
		 * Returns an adjusted character based on the location in the file. This undoes a simple position-dependent obfuscation.
		 */
		public final static char adjustChar(char ch, long unadjPos) {
			long lch = ch;
			// The stored value minus 1337 and minus the byte position is wrapped into 0..65535.
			// For example, 1400 at position 10 gives 53, and 0 at position 0 gives 65536 - 1337 =
			// 64199.
			long sum = lch - 1337 - unadjPos;
			if (sum < 0) {
				sum = 65536 + (sum % 65536);
			}
			char nch = (char) sum;
			return (nch);
		}

		/**
		 * Makes sure that the next length bytes lie on the loaded page, loading a new page if not.
		 */
		private void ensurePage(long length) throws IOException {
			assert (length < PAGESIZE) : "must read on a single page!";
			long currentPos = this.position();
			// A new page starts at the current position whenever the read would reach the page
			// end. This holds even when the read ends exactly on the boundary, so no value is
			// split across pages.
			if ((pageStart == -1) || ((currentPos + length >= pageStart + PAGESIZE))) {
				loadPage(currentPos);
			}
			assert((pageStart >= 0) && (pageStart <= currentPos) && (currentPos <= pageStart + PAGESIZE)) : "illegal boundaries for page";
		}

		/**
		 * Loads the page starting at the given position.
		 */
		private void loadPage(long position) throws IOException {
			assert (position >= 0) : "illegal page position";
			page.rewind();
			// Near the end of the file the read can fill less than a page, leaving older bytes
			// beyond it.
			channel.read(page, position);
			page.rewind();
			pageStart = position;
		}

		/**
		 * Returns the current file position
		 */
		public long position() {
			long ret = 0L;
			if (pageStart >= 0) {
				// Before any page is loaded, the position reads as 0.
				ret = page.position() + pageStart;
			}
			return (ret);
		}

		/**
		 * Seeks to the given location. This could change the page that is loaded
		 */
		public void seek(long position) throws IOException {
			if (position < 0) {
				position = 0;
			}
			int length = getLength();
			if (position > length) {
				position = length - 1;
			}

			// A target on the loaded page only moves the buffer position; anything else loads a
			// new page starting at the target.
			if ((pageStart >= 0) && (position >= pageStart) && (position < pageStart + PAGESIZE)) {
				this.page.position((int) (position - pageStart));
			} else {
				loadPage(position);
			}
			assert(position == position());
		}

		/**
		 * Closes the file channel.
		 */
		public void close() throws IOException {
			channel.close();
		}

		private long length;

		public int getLength() {
			assert(length >= 0);
			// Positions are handled as int, so files above Integer.MAX_VALUE bytes fail the
			// assert.
			assert(length <= Integer.MAX_VALUE);
			return ((int) length);
		}

		/**
		 * Reads and adjusts an character from the buffer, Returns the adjusted character
		 */
		public char readChar() throws IOException {
			// The position is taken before the read, because the adjustment uses the byte offset
			// where the character starts.
			long currentPos = this.position();
			this.ensurePage(char_marker_size);
			char unadj = page.getChar();
			char ret = adjustChar(unadj, currentPos);
			return (ret);
		}

		/**
		 * Reads a long from the current page.
		 */
		public long readLong() throws IOException {
			// Longs are read raw, with no position adjustment.
			this.ensurePage(long_marker_size);
			return (page.getLong());
		}

	}

}
