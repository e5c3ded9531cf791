/*
 * Interns short strings and pages long texts out to a record store to bound their memory. Strings
 * under 24 chars get nonnegative ids into a deduplicated array. Longer ones get negative ids and
 * wait in a first-in-first-out queue of resident texts, whose total length is held near 65536
 * chars. When that limit would be passed, evict calls unloadBatch, which writes the eight oldest
 * resident texts into one record; getString later calls loadText, which reads the record back,
 * deletes it and returns all eight texts to memory and the queue. After close, reset must run
 * before the cache is used again.
 */
package unnamed;

import java.io.PrintStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class TextCache {

	private PrintStream log;
	/**
	 * Maps each interned string to its Integer index, so adding an equal string returns the
	 * existing id.
	 */
	private Hashtable stringIds;
	private String[] strings;
	private int stringCount;

	private RecordStore store;
	/**
	 * Indexed by text id and null while that text is paged out; recordIds holds the id of the
	 * record holding it, or -1 while it is resident.
	 */
	private String[] texts;
	private int[] recordIds;
	private int textCount;
	/**
	 * Ring buffer: slot (queueHead + k) % length holds the k-th oldest queued id.
	 */
	private int[] textQueue;
	private int queueHead, queueSize;

	private int cachedChars;
	
	private int loadCount;
	private int loadedSize;
	private int unloadCount;
	private int unloadedSize;

	public TextCache() {
		reset();
	}

	public final TextCache setLog(PrintStream log) {
		this.log = log;
		return this;
	}

	/**
	 * Arrays already allocated are kept and only counts and the id map are cleared, which also
	 * rebuilds the arrays after close. The record store is not touched.
	 */
	public final void reset() {
		if (strings == null) strings = new String[256];
		stringCount = 0;
		if (texts == null) texts = new String[128];
		if (recordIds == null || recordIds.length != texts.length) {
			recordIds = new int[128];
			for (int i = 0; i < recordIds.length; i++) recordIds[i] = -1;
		}
		textCount = 0;
		if (textQueue == null) textQueue = new int[256];
		if (stringIds != null) stringIds.clear();
		else stringIds = new Hashtable();
		queueHead = queueSize = 0;
		cachedChars = 0;
	}

	public final void close() {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (RecordStoreException e) { }
			store = null;
		}
		try {
			RecordStore.deleteRecordStore("MobileQuest_urq_tstore");
		} catch (RecordStoreException e) { }
		strings = null;
		texts = null;
		recordIds = null;
		textQueue = null;
	}

	/**
	 * Texts return -id - 1, so text 0 becomes -1 and text 5 becomes -6, keeping them apart from
	 * string ids 0, 1, 2 and so on.
	 */
	public final int addString(String string) {
		if (string == null) throw new NullPointerException();
		if (string.length() >= 24) {
			// long strings are kept as pageable texts; make room in the cache first
			if (string.length() + cachedChars > 65536) evict(65536 - string.length());
			int id = addText(string, -1);
			// grow the ring buffer of cached text ids when it is full
			if (queueSize == textQueue.length) {
				int[] queue = new int[textQueue.length << 1];
				// When the buffer is full, this sum is always at least the length. The entries
				// from head to the array end are copied first, then the wrapped ones from the
				// start, which puts the oldest entry at index 0.
				if (queueHead + queueSize >= textQueue.length) {
					System.arraycopy(textQueue, queueHead, queue, 0, textQueue.length - queueHead);
					System.arraycopy(textQueue, 0, queue, textQueue.length - queueHead, queueSize - (textQueue.length - queueHead));
				} else {
					System.arraycopy(textQueue, queueHead, queue, 0, queueSize);
				}
				textQueue = queue;
				queueHead = 0;
			}
			textQueue[(queueHead + queueSize) % textQueue.length] = id;
			queueSize++;
			cachedChars += string.length();
			return -id - 1;
		}
		Object oi;
		if ((oi = stringIds.get(string)) != null) {
			return ((Integer) oi).intValue();
		}
		if (stringCount == strings.length) {
			String[] ss = new String[strings.length << 1];
			System.arraycopy(strings, 0, ss, 0, stringCount);
			strings = ss;
		}
		strings[stringCount] = string;
		stringIds.put(string, new Integer(stringCount));
		return stringCount++;
	}

	public final String getString(int id) {
		if (id < 0) {
			if ((id = -id - 1) >= textCount) throw new IllegalArgumentException("id out of text's range");
			// A text that still can't be loaded, such as after a failed record read, throws
			// RuntimeException.
			if (texts[id] == null) loadText(id);
			if (texts[id] == null) throw new RuntimeException("could not load text #" + id);
			return texts[id];
		} else {
			if (id >= stringCount) throw new IllegalArgumentException("id out of string's range");
			return strings[id];
		}
	}

	private void loadText(int textId) {
		int oldSize = cachedChars;
		loadCount++;
		if (recordIds[textId] >= 0) {
			if (store == null) log.println("warning! store not opened");
			else {
				byte[] bytes = null;
				try {
					bytes = store.getRecord(recordIds[textId]);
				} catch (RecordStoreException e) {
					// the record is kept, so its texts are not lost
					log.println("warning! could not read record!");
					return;
				}
				try {
					// Deleting is needed because all eight texts are about to become resident, and
					// they will go into a new record if they are evicted again.
					store.deleteRecord(recordIds[textId]);
				} catch (RecordStoreException e) {
					log.println("warning! could not delete record!");
				}
				// a record holds 8 text ids, followed by each text's length and UTF-16 chars
				for (int a = 0, b = 32; a < 32;) {
					int id = (bytes[a++] & 255) << 24 | (bytes[a++] & 255) << 16 | (bytes[a++] & 255) << 8 | (bytes[a++] & 255);
					int len = (bytes[b++] & 255) << 24 | (bytes[b++] & 255) << 16 | (bytes[b++] & 255) << 8 | (bytes[b++] & 255);
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < len; i++) sb.append((char) ((bytes[b++] & 255) << 8 | bytes[b++] & 255));
					texts[id] = sb.toString();
					recordIds[id] = -1;
					cachedChars += len;
					// back in the queue, so the text can be paged out again
					if (queueSize == textQueue.length) {
						int[] queue = new int[textQueue.length << 1];
						for (int q = 0; q < queueSize; q++) queue[q] = textQueue[(queueHead + q) % textQueue.length];
						textQueue = queue;
						queueHead = 0;
					}
					textQueue[(queueHead + queueSize++) % textQueue.length] = id;
				}
			}
		} else log.println("warning! text by " + textId + " already loaded");
		loadedSize += cachedChars - oldSize;
	}

	private void evict(int size) {
		// Breaking when a batch frees nothing ends the loop when fewer than eight resident texts
		// remain.
		while (size > 0 && queueSize > 0) {
			int t = unloadBatch();
			size -= t;
			if (t == 0) break;
		}
	}

	private int unloadBatch() {
		int oldSize = cachedChars;
		unloadCount++;
		int batchSize = 8;
		// 64 bytes cover eight ids and eight lengths, and each char adds two; eight 100-char texts
		// need 64 + 1600 = 1664 bytes.
		int size = 64, n = 0;
		// This pass only counts, so the queue is left untouched when fewer than eight resident
		// texts are found.
		for (int i = 0; n < batchSize && i < queueSize; i++) {
			int id = textQueue[(queueHead + i) % textQueue.length];
			if (recordIds[id] < 0) {
				n++;
				size += texts[id].length() << 1;
			}
		}
		if (n < batchSize) {
			log.println("warning! could not unload texts cache: it too smaller");
		} else {
			byte[] bytes = new byte[size];
			int ofs = 0, ofs2 = 32;
			// Deleting before the first open makes the store start empty, with no records left
			// from an earlier run.
			if (store == null) {
				try {
					RecordStore.deleteRecordStore("MobileQuest_urq_tstore");
				} catch (RecordStoreException e) { }
				try {
					store = RecordStore.openRecordStore("MobileQuest_urq_tstore", true);
				} catch (RecordStoreException e) {
					log.println("CRITICAL ERROR! could not open record store (pagefile): not enough target to store texts data");
					throw new RuntimeException();
				}
			}
			int nextId;
			try {
				// Read before addRecord so each text can be tagged with the id the new record will
				// receive.
				nextId = store.getNextRecordID();
			} catch (RecordStoreException e) {
				log.println("CRITICAL ERROR! could retrieve next record id from recordstore (pagefile)");
				throw new RuntimeException();
			}
			for (int i = 0; i < batchSize;) {
				// Queue entries whose text is already paged out are dropped here too, but only
				// resident texts fill the eight slots.
				int id = textQueue[queueHead++ % textQueue.length];
				if (recordIds[id] < 0) {
					String str = texts[id];
					int len = str.length();
					bytes[ofs++] = (byte) (id >> 24);
					bytes[ofs++] = (byte) (id >> 16);
					bytes[ofs++] = (byte) (id >>  8);
					bytes[ofs++] = (byte)  id;
					bytes[ofs2++] = (byte) (len >> 24);
					bytes[ofs2++] = (byte) (len >> 16);
					bytes[ofs2++] = (byte) (len >>  8);
					bytes[ofs2++] = (byte)  len;
					for (int x = 0; x < len; x++) {
						char ch = str.charAt(x);
						bytes[ofs2++] = (byte) (ch >> 8);
						bytes[ofs2++] = (byte) ch;
					}
					recordIds[id] = nextId;
					i++;
					cachedChars -= len;
				}
				queueHead %= textQueue.length;
				queueSize--;
			}
			try {
				store.addRecord(bytes, 0, bytes.length);
			} catch (RecordStoreException e) {
				e.printStackTrace();
				log.println("CRITICAL ERROR! could not add record to recordstore (pagefile): not enough target to correct storing of texts data, texts stay in memory");
				// A negative nextId tells the loop below to restore the texts as resident.
				nextId = -1;
			}
			// The texts leave memory only once their record is written; otherwise they stay resident.
			for (int a = 0; a < 32; a += 4) {
				// The ids are read back from the record bytes because their queue entries are
				// already gone.
				int id = (bytes[a] & 255) << 24 | (bytes[a + 1] & 255) << 16 | (bytes[a + 2] & 255) << 8 | (bytes[a + 3] & 255);
				if (nextId < 0) {
					recordIds[id] = -1;
					cachedChars += texts[id].length();
				} else texts[id] = null;
			}
		}
		unloadedSize += oldSize - cachedChars;
		// Returns the chars freed, which is 0 when the batch was too small or the write failed.
		return oldSize - cachedChars;
	}

	private int addText(String text, int id) {
		// texts and recordIds double together, with new recordIds slots set to -1.
		if (textCount == texts.length) {
			String[] ss = new String[texts.length << 1];
			System.arraycopy(texts, 0, ss, 0, textCount);
			texts = ss;
			int[] ii = new int[recordIds.length << 1];
			System.arraycopy(recordIds, 0, ii, 0, textCount);
			for (int i = recordIds.length; i < ii.length; i++) ii[i] = -1;
			recordIds = ii;
		}
		texts[textCount] = text;
		recordIds[textCount] = -1;
		return textCount++;
	}


}
