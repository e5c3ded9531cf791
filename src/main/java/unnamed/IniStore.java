package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * A simple implementation of an ini file handler.
 * Data is loaded from a resource or a record store and saved to a record store.
 * <BR><BR>
 * the syntax is:<br>
 * empty lines are skipped.<br>
 * <br>
 * lines including "[&lt;section&gt;]" or "[&lt;section&gt;=&lt;mapping&gt;]" are header lines.<br>
 * all keys after such a header line and before the next header line start with "&lt;section&gt;."<br>
 * if &lt;section&gt; is empty, the keys are used unmodified.<br>
 * if &lt;mapping&gt; is given, all keys read so far that start with "&lt;mapping&gt;." are copied
 * to the same keys starting with "&lt;section&gt;." instead.<br>
 * <br>
 * a line "&lt;key&gt; = &lt;value&gt;" defines a single value.<br>
 * <br>
 * a line including "&lt;key&gt;:"<br>
 * switches into the multi-line state, which persists only until the next empty line.<br>
 * each line is added with a line break; a line ending with "\" is added without the "\"
 * and without a line break; a line holding only "\" adds a line break.<br>
 * unicode escapes in multi-line values are decoded.<br>
 * <br><br>
 * NOTE: a new instance holds an <b>EMPTY</b> table;
 * to get the data of a file, please use the method load()
 */
public final class IniStore {

	// the parsed properties
	private PropertyMap table = new PropertyMap();
	
	/** The read buffer */
    private char[] buffer = new char[256];
    /** The current section */
    private String section = "";
    /** The current key */
    private String key = null;
    /** The current value */
    private StringBuffer value = new StringBuffer();
    /** The current parse mode */
    private int mode;

	/**
	 * @param rin the InputStream to be loaded
	 * @throws IOException, if the stream is not readable
	 */
	private void loadFrom(InputStream rin)  throws IOException {
		parse(new InputStreamReader(rin, "utf-8"));
	} //loadFrom
	
    private void parse(Reader rdr) throws IOException {
        // the line and the begin
        StringBuffer sb = new StringBuffer(32);
        // switch
    	int l = 0;
        // Set when the last line break was a '\r', so that a '\n' right after it is not read as a
        // second empty line.
        boolean nl = false;
        // set defaults
        section = "";
        // Mode 1 reads headers and key=value lines; mode 2 gathers a multi-line value until an
        // empty line.
        mode = 1;
        // read in stream
        while ((l = rdr.read(buffer, 0, 256)) > 0) {
            // parse bytes
            for (int i = 0; i < l; i++) {
                // read char
                char c = buffer[i];
                // parse the char
                switch (c) {
                    // linebreak - unix or generic
                    case '\n':
                        // After a '\r' the following '\n' is swallowed, so "\r\n" ends only one
                        // line, while "\n\n" still gives an empty line.
                        if (!nl) {
                            // parse the line
                            parseLine(sb.toString());
                            sb.setLength(0);
                        } else {
                            // Only a '\n' right after a '\r' is dropped.
                            nl = false;
                        }
                        break;
                    // carriage return
                    case '\r':
                        // A lone '\r' (old Mac style) ends a line by itself; nl only guards
                        // against a following '\n'.
                        nl = true;
                        // parse the line
                        parseLine(sb.toString());
                        sb.setLength(0);
                        break;
                    // normal char
                    default:
                        // any other char ends the "\r\n" pair, so a later '\n' ends its own line
                        nl = false;
                        sb.append(c);
                        break;
                }
            }
        }
        // parse the last line
        if (sb.length() > 0)
        	parseLine(sb.toString());
        // parse the order line
        parseLine("");
    } //parse(java.io.Reader)

	/**
	 * Method parseLine.
	 * @param line the current line
	 * @throws IOException
	 */
	private void parseLine(final String line) throws IOException {
		if (mode == 1) {
			// tmpstring used for analyse lines
			String tmpStr = line.trim();
			// normal mode
			// look, if it is a section head line (starts and ends with square brakets)
			if ((tmpStr.startsWith("[")) && (tmpStr.endsWith("]"))) {
				// extract section name
				tmpStr = tmpStr.substring(1, tmpStr.length() - 1).trim();
				// test, if there is a section name in brakets
				final int i = tmpStr.indexOf('=');
				
				// if there is a equal-sign, there is must be mapping info
				if (i >= 0) {
					// read prefix
					String prefix = tmpStr.substring(i + 1).trim();
					// An empty mapping stays empty, so "[a=]" copies every key read so far under
					// "a.".
					if (prefix.length() > 0) {
						prefix += ".";
					}
					// set tmp section name
					tmpStr = tmpStr.substring(0, i).trim();
					// An empty section name before "=" copies the mapped keys to bare keys with no
					// prefix.
					if (tmpStr.length() > 0) {
						tmpStr += ".";
					}
					// rekey
					Vector changedStringDataKeys = new Vector();
					// The copies are collected first and put afterwards, because changing the
					// table while its enumerations run is not allowed.
					for (Enumeration enumK = table.keys(), enumV = table.elements(); enumK.hasMoreElements() && enumV.hasMoreElements();) {
						final String keyS = enumK.nextElement().toString();
						final Object value = enumV.nextElement();
						if (keyS.startsWith(prefix)) {
							// Keys under the mapping prefix are copied, not moved; the old keys
							// stay in the table. With an empty prefix every key read so far
							// matches and is copied under the new section.
							changedStringDataKeys.addElement(tmpStr + keyS.substring(prefix.length()));
							changedStringDataKeys.addElement(value);
						}
					}
					// remap
					for (final Enumeration enumCSDK = changedStringDataKeys.elements(); enumCSDK.hasMoreElements();)
						table.put(enumCSDK.nextElement(), enumCSDK.nextElement());
				} else {
					// set the new section without mapping
					if (tmpStr.length() > 0) {
						tmpStr += ".";
					}
				}
				// assign result
				section = tmpStr;
			} else {
				// the line does not contain a section header
				// assume only a hash-table key value pair
				int i = line.indexOf('=');
				// An '=' is checked before a ':', so a line with both, like "a:b=c", is stored as
				// key "a:b" with value "c".
				if (i >= 0) { // detect key=value pair
					// write the new hash-table value
					table.put(section + line.substring(0, i).trim(), line.substring(i + 1).trim());
				} else {
					i = line.indexOf(':');
					if (i >= 0) { // colon
						// assign key
						key = line.substring(0,i).trim();
						// maybe other things are before the line-break
						if (line.substring(i+1).trim().length() > 0)
							throw new IOException("after 'colon' breakline expected");
						// switch mode
						mode = 2;
					} else {
						// it is strange...but it was not a key value
						if (line.trim().length() > 0)
							throw new IOException("after key 'equal' or 'colon' symbols expected, line = " + line);
					}
				}
			}
		} else if (mode == 2) {
			// An empty or blank line ends the multi-line value; the value is stored with unescape
			// applied, and only then does the mode go back to 1.
			if (line.trim().length() > 0) {
				if (line.endsWith("\\")) {
					// A line that holds nothing but "\" adds only a line break; a longer line
					// ending in "\" is joined to the next one with no break.
					if (line.trim().equals("\\")) {
						// empty (not trimmed) with slash is linebreak
						value.append("\n");
					} else {
						// cut off the slash, append the line
						value.append(line.substring(0, line.length() - 1));
					}
				} else {
					// append to the value (for .ini -> linebreaks)
					value.append(line).append("\n");
				}
			} else {
				// in key/value mode; set the key, write data back
				table.put(section+key, unescape(value.toString()));
				// reset value
				value.setLength(0);
				// set the mode back to normal
				mode = 1;
			}
		} else throw new IOException("something wrong: mode is not correct");
	} //parseLine()

	/**
	 * Method store.
	 * @param rout the Writer to write out the hashtable
	 * @throws IOException if the writing to the stream was bad
	 */
	private void store(final Writer rout) throws IOException {
		
		// set up the section
		String currSection = "";
		// sort the data table
		// shell sort
		final String[] data = new String[table.size()];
		// load values from table
		int datapos = 0;
		
		// The keys are copied into an array so they can be sorted; the table enumeration has no
		// order.
		for (Enumeration enumK = table.keys(); enumK.hasMoreElements();) {
			data[datapos++] = enumK.nextElement().toString();
		}
		
		// sort array, order is first section name, then name of value
		// for all sort steps
		int n = (data.length / 2);
		while (n > 0) {
			// sort the rest
			for (int i = n; i < data.length; i++) {
				int j = i;
				// balance key
				String tempKey = data[i];
				do {
					// cut off parts for comparison
					String test = tempKey;	//right
					String next = data[j - n];		//left
					
					// The split is at the last '.', so "a.b.c" sorts by section "a.b." and then by
					// name "c". Keys with no dot have an empty section and sort first.
					int next0 = next.lastIndexOf('.') + 1;
					int test0 = test.lastIndexOf('.') + 1;
							
					int compare = next.substring(0,next0).compareTo(test.substring(0,test0));
					if(compare == 0) {
						compare = next.substring(next0).compareTo(test.substring(test0));
					}
					// Stops at the first element that is not greater, so equal keys keep their
					// order inside each gap pass.
					if (compare > 0) {
						data[j] = data[j - n];
					} else
						break;
					j -= n;
				} while (j >= n);
				// assign balanced key
				data[j] = tempKey;
			}
			// set new order values
			n /= 2;
		}
		// write data
		int kl;	//position of last '.'
		for (int i = 0; i < data.length; i++) {
			// Data
			final String actKeyS = data[i];
			final String actValueS = table.get(actKeyS).toString();
			// divide into sectionname and key
			kl = actKeyS.lastIndexOf('.');
			
			String thisKey = actKeyS;
			
			if (kl >= 0) {
				// A new header is written whenever the section changes. Checking the length as
				// well as the prefix keeps "ab" from counting as the same section as "a".
				if ((!thisKey.startsWith(currSection))
				 ||  (currSection.length() != kl)) {
					
					// if the key is not in the current section...
					currSection = thisKey.substring(0, kl);
						
					// write the new section
					rout.write("\n"); // first, write a "line feed"
					rout.write("[");
					rout.write(currSection);
					rout.write("]\n\n");
						
					// and take Sectionname of the Key
					thisKey = thisKey.substring(kl +1);
				} else {
					// take key anyway
					thisKey = thisKey.substring(kl +1);
					
				}
				
			} else {
				// if the key has no section, but a section is open
				if (currSection.length() > 0) {
					// set current section to empty, write empty section
					rout.write("\n"); // first, write a "line feed"
					// Keys with no section that come after a section need an empty header "[]", or
					// they would be read back with that section's prefix.
					rout.write("[]");
					rout.write("\n\n");
					currSection = "";
				}
			}

			// write data
			if (actValueS.indexOf('\n') >= 0) {

				// write data-key and data-header data
				rout.write(thisKey);
				rout.write(":\n");
				// write the rest of data, line by line; a blank line would end the value when read,
				// so it is written as a line holding only "\"
				for (int from = 0, to; from < actValueS.length(); from = to + 1) {
					if ((to = actValueS.indexOf('\n', from)) < 0)
						to = actValueS.length();
					final String valueLine = actValueS.substring(from, to);
					rout.write(valueLine.trim().length() > 0 ? valueLine : "\\");
					rout.write("\n");
				}
				rout.write("\n");
			} else {
				// write data and data key
				rout.write(thisKey);
				// The reader trims around "=", so spaces at the ends of a single-line value are
				// lost when the file is read back.
				rout.write(" = ");
				rout.write(actValueS);
				rout.write("\n");
			}
		} //for

	} //store

	/**
	 * Loads the ini data from the resource with the given name or, if there is none,
	 * from the record store with that name.
	 * @param file the resource or record store name
	 * @return the loaded table, or null if loading failed
	 */
	public static final PropertyMap load(final String file) {
		try {
			// instance of self
			final IniStore self = new IniStore();

			InputStream in = null;
			
	        // A resource with the given name comes before the record store; the record store is
	        // read only when no resource exists.
	        if ((in = self.getClass().getResourceAsStream(file)) != null) {
	        	try {
	        		self.loadFrom(in);
	        	} finally {
	        		in.close();
	        	}
	        } else {
	        	RecordStore store = null;
				try {
					// add records
					for (RecordEnumeration enu = (store = RecordStore.openRecordStore(file, false)).enumerateRecords(null, null, false); enu.hasNextElement(); ) {
						final byte[] data = enu.nextRecord();
						// parse
						self.loadFrom(new ByteArrayInputStream(data));
		            }
	            } catch (RecordStoreNotFoundException e) {
					throw new IOException("no resource or recordstore found");
				} catch (RecordStoreException e) {
					throw new IOException("can not load data from record store");
				} finally {
					try {
						if (store != null) {
							store.closeRecordStore();
				        }
					} catch (RecordStoreException e) {
						throw new IOException("could not critically close record store");
					}
				}
	        }
			final PropertyMap map = self.table;
			// The loader gets a fresh table, so the returned map is not shared with this instance.
			self.table = new PropertyMap();
			return map;
		} catch (IOException e) {
			// Every failure, including a missing resource and a missing store, gives null and not
			// an exception.
			return null;
		}
	}

    public static final boolean save(final String file, final PropertyMap objtable) {
		try {
			// instance of self
			final IniStore self = new IniStore();
			
			// write given table to object table
			for (Enumeration enumK = objtable.keys(), enumV = objtable.elements(); enumK.hasMoreElements() && enumV.hasMoreElements();) {
				self.table.put(enumK.nextElement(), enumV.nextElement());
			}
			
        	RecordStore store = null;
            try {
				// delete indexed records (data is already transfered to table)
				for (RecordEnumeration enu = (store = RecordStore.openRecordStore(file, true)).enumerateRecords(null, null, false); enu.hasNextElement(); ) {
					store.deleteRecord(enu.nextRecordId());
			    }
				// create output stream for generating data to be saved
				ByteArrayOutputStream out = new ByteArrayOutputStream();
		        // write table into the stream, in the encoding used for loading
		        OutputStreamWriter writer = new OutputStreamWriter(out, "utf-8");
		        self.store(writer);
		        // Flushing is needed before toByteArray, or bytes the writer still holds would be
		        // left out.
		        writer.flush();
		        byte[] data = out.toByteArray();
		        // set to reference record store
				store.addRecord(data, 0, data.length);
                
            } catch (RecordStoreException e) {
				throw new IOException("can not save data to record store");
			} finally {
				try {
					if (store != null) {
						store.closeRecordStore();
			        }
				} catch (RecordStoreException e) {
					throw new IOException("could not critically close record store");
				}
			}

            // return success
            return true;
		} catch (IOException e) {
			// A failure after the old records were deleted still returns false, and the store can
			// be left empty.
			return false;
		}
	}
	
	
	private static String unescape(final String strInput) {
        // Expression Write Back Buffer
        StringBuffer sbExpParsed = new StringBuffer();
        
        // move array through string
        int iInputPos = 0;
        while(iInputPos < strInput.length()) {
        	// if find "\\u" and at least 6 chars remain from there
			int iNew = strInput.indexOf("\\u", iInputPos);
			if (iNew >=0 && iNew <= strInput.length() - 6) {
				// add stringparts before this unicode string to buffer
		        sbExpParsed.append(strInput.substring(iInputPos, iNew));
		        // append the hex to Buffer
		        try {
        			// A backslash and "u" not followed by four hex digits, as in a path, keep their six characters.
        			sbExpParsed.append( (char) Integer.parseInt( strInput.substring(iNew+2, iNew+6), 16 ));
        		} catch (Exception ee) { sbExpParsed.append(strInput.substring(iNew, iNew+6)); } //Exc = Not a UTF Char
        		// resume copy-process starting after the unicode string
	        	iInputPos = iNew + "\\u".length() + 4;
			} else {
				if(iInputPos < strInput.length())
					sbExpParsed.append( strInput.substring(iInputPos) );
				iInputPos = strInput.length();
			}
		}
		return sbExpParsed.toString();
	} //unescape()

} //class IniStore
