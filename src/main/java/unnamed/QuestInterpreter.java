/*
 * Runs compiled game-script bytecode held in an int array, along with the label, string and
 * per-file variable tables that a compiler fills through the public methods. A compile pass calls
 * reset, then appendCode, addLabel, addPotentialLocal and internString, and calls finishFile after
 * each file to pad the code to a 64-entry block and record which file owns each block. run()
 * dispatches statement opcodes from pc, evaluates expression opcodes recursively through
 * evalExpression, and hands output, inventory and waits to the Console. Opcodes that wait for the
 * player return, and a later run() call continues from pc. Text operands have their #...$
 * references expanded by compiling each reference into a temporary code buffer and running it, and
 * values are coerced on use, with errors logged and replaced by 0.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One instance holds the code of every loaded file plus all run state. Both the compiler and the
 * Console call into it, so the methods assume the order reset, appendCode/finishFile, then run.
 */
public final class QuestInterpreter {
  
  private java.io.PrintStream out; //default is System.out (unless changed by setOutput())
  private Console player;
  private ScriptCompiler expressionCompiler; //compiles sub-expressions for variable references
  /**
   * Opcode 4 sets this and evalSubExpression reads it. Opcode 27 parks a variable name here until
   * assignStacked receives the player's value.
   */
  private Object stackValue; //general purpose value on stack
  
  /**
   * Set by opcode 5 and shown in every log line prefix.
   */
  private int   lineNumber;
  /**
   * Holds the last label name jumped to rather than a file path. finishFile sets it back to null.
   */
  private String fileName;
  private int callDepth; // nesting depth of subroutine calls
  private int[] code; // compiled byte code
  /**
   * A value of -1 marks a block that no file has claimed yet. fileOf reads the array with pc / 64.
   */
  private int[] fileIndexes; // file number for each block of 64 code entries
  /**
   * Counts finished files. While a file is being compiled, this is also that file's index, which
   * addLabel and addPotentialLocal use.
   */
  private int fileCount; //for allocation of field locals
  /**
   * Number of used entries in code; code.length is the capacity.
   */
  private int codeLength;
  /**
   * Keys are normalized label names and values are Integer code positions.
   */
  private Hashtable labels; //maps labels to integer (position)
  /**
   * One table per file, keyed by the normalized label text after the first ':', with use counts
   * stored as decimal strings.
   */
  private Hashtable[] labelCounts;
  /**
   * Labels whose names still contain #...$ references. They are stored as alternating name and
   * Integer position, so they can be matched after expansion at jump time.
   */
  private Vector dynamicLabels;
  /**
   * One table per file, mapping a normalized variable name to its value. run() creates the tables
   * when this is null.
   */
  private Hashtable[] locals;
  private Hashtable[] potentialLocals; // names registered as possible locals, per file
  private int pc; //program counter, acts on fields code and current file determined by fileIndexes[pc / 64]
  /**
   * Index of the file that owns the block at pc. It selects the locals and label-count tables that
   * statements use.
   */
  private int currentFile;
  /**
   * Variable name set by opcode 33. assignPending stores the player's answer under it.
   */
  private String pendingName;
  private TextCache strings; //string table for literals referenced by code
  private boolean stopped; //for internal run control
  /**
   * Every run() call that gets past the pc check increments this, and nothing in this class
   * decrements it. Each such call therefore gets a new number, which isRunLevel compares against.
   */
  private int runLevel; // for run control
  private java.util.Random random;
  private boolean initialized;

  /**
   * code, labels and locals stay null until reset or run creates them, so reset must come before
   * appendCode.
   */
  public QuestInterpreter() {
    this.dynamicLabels = new Vector();
    this.strings = new TextCache();
    this.stopped = false;
    this.runLevel = 0;
    this.random = new java.util.Random();
    this.initialized = false;
    this.out = System.out;
  }
  
  /**
   * Must be set before any text containing #...$ is expanded, because evalSubExpression compiles
   * through it.
   */
  public final void setExpressionCompiler(ScriptCompiler c) { this.expressionCompiler = c; }

  /**
   * Only moves the end marker. appendCode writes from here and grows the array only when
   * codeLength equals code.length, so the value must not exceed code.length.
   */
  public final void setCodeLength(int l) { this.codeLength = l; }
  public final int getCodeLength() { return this.codeLength; }

  /**
   * Writes only the variables and label counts, not code or labels, so restoring needs the same
   * program loaded. Lengths are stored as strings under "locals.length" and "labelscounts.length",
   * and each non-null table goes under its index key.
   */
  public final void saveState(PropertyMap map) {
    if (map == null) throw new NullPointerException();
    if (this.locals != null) {
      map.put("locals.length", String.valueOf(locals.length));
      for (int i = 0; i < this.locals.length; i++) if (this.locals[i] != null) map.putSubtable("locals." + i, this.locals[i]);
    }
    if (this.labelCounts != null) {
      map.put("labelscounts.length", String.valueOf(labelCounts.length));
      for (int i = 0; i < this.labelCounts.length; i++) if (this.labelCounts[i] != null) map.putSubtable("labelscounts." + i, this.labelCounts[i]);
    }
  }

  /**
   * Rebuilds each array at its saved length and reads each table by index key. A section whose
   * length key is absent keeps its current array.
   */
  public final void loadState(PropertyMap map) {
    if (map == null) throw new NullPointerException();
    if (map.containsKey("locals.length")) {
      this.locals = new Hashtable[map.getInt("locals.length")];
      for (int i = 0; i < this.locals.length; i++) this.locals[i] = map.subtable("locals." + i);
    }
    if (map.containsKey("labelscounts.length")) {
      this.labelCounts = new Hashtable[map.getInt("labelscounts.length")];
      for (int i = 0; i < this.labelCounts.length; i++) this.labelCounts[i] = map.subtable("labelscounts." + i);
    }
  }

  private void logMessage(String message) {
    if (message == null) throw new NullPointerException();
    this.out.println("[" + (((this.fileName != null) ? (this.fileName + ":") : "") + this.lineNumber) + "] " + message);
  }

  /**
   * Names containing a #...$ reference are looked up literally among the dynamic labels. All other
   * names are looked up normalized among the static labels.
   */
  public final boolean hasLabel(String name) {
    if (hasVariableRef(name)) return this.dynamicLabels.contains(name);
    return this.labels.containsKey(StringUtil.normalize(name));
  }

  /**
   * Called while compiling file number fileCount, with anchor as the label's code position. A
   * static label also gets a use count of "0" in that file's table, keyed by the normalized text
   * after the first ':' (or the whole name if there is no colon), so "room:door" is counted as
   * "door".
   */
  public final void addLabel(String name, int anchor) {
    if (hasVariableRef(name)) {
      this.dynamicLabels.addElement(name);
      this.dynamicLabels.addElement(new Integer(anchor));
    } else {
      this.labels.put(StringUtil.normalize(name), new Integer(anchor));
      // track label use counts per file
      int findex = this.fileCount;
      // On the first static label, a table is created for every file index up to the current one,
      // so lower indexes are never null.
      if (this.labelCounts == null) {
        labelCounts = new Hashtable[(findex + 1)];
        for (int i = 0; i < labelCounts.length; i++) labelCounts[i] = new Hashtable();
      }
      // For a later file, the array grows to fit, keeping earlier tables and giving each new slot
      // an empty table.
      if (findex >= labelCounts.length) {
        Hashtable[] temp = new Hashtable[(findex + 1)];
        System.arraycopy(labelCounts, 0, temp, 0, labelCounts.length);
        for (int i = labelCounts.length; i < temp.length; i++) {
          temp[i] = new Hashtable();
        }
        this.labelCounts = temp;
      }
      this.labelCounts[findex].put(StringUtil.normalize(name.substring((name.indexOf(':') + 1))), "0");
    }
  }

  /**
   * A null stream is ignored and the previous one stays. The string table logs to the same stream.
   */
  public final void setOutput(java.io.PrintStream output) {
    if (output != null) {
      this.out = output;
      this.strings.setLog(output);
    }
  }

  public final void setPlayer(Console player) { this.player = player; }

  /**
   * Returns true only for the level given to the most recent run() call; see runLevel.
   */
  public final boolean isRunLevel(int level) {
    if (level == this.runLevel) return true;
    else return false;
  }

  /**
   * Returns false before the first reset and after clear.
   */
  public final boolean hasCode() {
    if (this.code != null) return true;
    else return false;
  }

  /**
   * Keeps an existing code array for reuse and only rewinds codeLength. Labels, dynamic labels and
   * strings are emptied.
   */
  public final void reset() {
    // Starts at 1024 entries, which appendCode doubles as needed. locals, label counts,
    // fileIndexes and fileCount are not touched here.
    if (this.code == null) this.code = new int[1024];
    this.codeLength = 0;
    if (this.labels == null) {
      this.labels = new Hashtable();
    } else {
      this.labels.clear();
    }
    this.dynamicLabels.removeAllElements();
    this.strings.reset();
  }

  /**
   * Precondition: code must be non-null, which holds after reset or inside evalSubExpression.
   * Capacity doubles when full, so 1024 entries become 2048 on the 1025th append.
   */
  public final void appendCode(int c) {
    if (this.codeLength == this.code.length) {
      int[] temp = new int[(this.code.length << 1)];
      System.arraycopy(this.code, 0, temp, 0, this.codeLength);
      this.code = temp;
    }
    this.code[this.codeLength++] = c;
  }

  public final int getCode(int index) {
    return this.code[index];
  }

  /**
   * Writes at any index below code.length, including past codeLength, which is left unchanged.
   */
  public final void setCodeAt(int index, int c) {
    this.code[index] = c;
  }

  /**
   * Matches the normalized prefix against the part of each label after its first ':' but returns
   * the whole label, so "room:door" matches prefix "do". Dynamic labels are expanded with current
   * variable values, so the result can change between calls.
   */
  public final String[] findLabelsWithPrefix(String prefix) {
    prefix = StringUtil.normalize(prefix);
    Vector vec = new Vector();
    String elem, search;
    Enumeration e;
    // first, deal with normal static, non-dynamic labels
    int pos;
    e = this.labels.keys();
    while (e.hasMoreElements()) {
      elem = e.nextElement().toString();
      pos = (elem.indexOf(':') + 1);
      // pos is 0 when the label has no ':', so the whole name is tested.
      if (elem.startsWith(prefix, pos)) { vec.addElement(elem); }
    }
    // now, deal with the labels with dynamic label names
    e = this.dynamicLabels.elements();
    String e2;
    while (e.hasMoreElements()) {
      e2 = e.nextElement().toString();
      // Each dynamic name in the vector is followed by its Integer position, so every name read
      // must be paired with one skipped element.
      search = StringUtil.normalize(expandVariables(e2));
      e.nextElement(); // eat the position pointer
      pos = (search.indexOf(':') + 1);
      if (search.startsWith(prefix, pos)) vec.addElement(search);
    }
    // finished, copy vector to result array
    String[] data = new String[vec.size()];
    vec.copyInto(data);
    // return result array
    return data;
  }

  /**
   * Requires locals to exist, which run() ensures. For each file, it lists variables whose name
   * starts with prefix, sorted, as "name = value" lines. The header is written only when that file
   * has at least one match, and an empty prefix lists everything.
   */
  public final String dumpLocals(String prefix) {
    StringBuffer buffer = new StringBuffer();
    Hashtable locals;
    for (int i = 0; i < this.fileCount; i++) {
      locals = this.locals[i];
      boolean headerWritten = false;
      // create a sorted list of this files locals
      java.util.Vector vec = new java.util.Vector();
      Enumeration keys = locals.keys();
      while (keys.hasMoreElements()) { vec.addElement(keys.nextElement().toString()); }
      // shellsort
      String[] temp = new String[vec.size()];
      vec.copyInto(temp);
      String temp2;
      // Shell sort with gaps n/2, n/4 and so on down to 1. The final gap-1 pass is a plain
      // insertion sort, so the keys end up in String.compareTo order.
      for (int i2 = temp.length / 2; i2 > 0; i2 /= 2) {
        for (int i3 = i2; i3 < temp.length; i3++) {
          temp2 = temp[i3];
          int i4;
          for (i4 = i3; i4 >= i2 && temp[(i4 - i2)].compareTo(temp2) > 0; i4 -= i2) {
            temp[i4] = temp[(i4 - i2)];
          }
          temp[i4] = temp2;
        }
      }
      // put out
      String id;
      for (int j = 0; j < temp.length; j++) {
        id = temp[j];
        if (id.startsWith(prefix)) {
          if (headerWritten == false) {
            buffer.append("-- file #" + i + " --").append("\n");
            headerWritten = true;
          }
          buffer.append(id).append(" = ").append(locals.get(id)).append("\n");
        }
      }
    }
    return buffer.toString();
  }

  /**
   * Must be called after each file's code. It pads with opcode 0 to the next multiple of 64 so
   * that no block is shared by two files, then marks that file's blocks in fileIndexes. Example:
   * codeLength 130 gets 62 zeros to reach 192, flength is 3, and blocks 2, 1 and 0 go to file 0 if
   * unclaimed.
   */
  public final void finishFile() {
    this.fileName = null; // no longer needed
    // make codelength %64 so a file begins at a multiple of 64
    int d = (64 - (this.codeLength % 64)) % 64;
    for (int i = 0; i < d; i++) this.appendCode(0); //pad with zero
    // number of 64-entry blocks so far
    int flength = this.codeLength / 64;
    // For the first file, allocates twice as many slots as blocks, all set to -1.
    if (this.fileIndexes == null) {
      this.fileIndexes = new int[(flength << 1)];
      for (int i = 0; i < this.fileIndexes.length; i++) this.fileIndexes[i] = -1;
    } else if (this.fileIndexes.length <= flength) {
      int length = flength;
      while (length <= flength) { length <<= 1; }
      int[] temp = new int[length];
      System.arraycopy(this.fileIndexes, 0, temp, 0, this.fileIndexes.length);
      for (int i = this.fileIndexes.length; i < temp.length; i++) temp[i] = -1;
      this.fileIndexes = temp;
    }
    // Totals are used only for the diagnostic log line below.
    int potLocalsLength = 0;
    if (this.potentialLocals != null) {
      for (int i = 0; i < this.potentialLocals.length; i++) {
        if (this.potentialLocals[i] != null) {
          potLocalsLength += this.potentialLocals[i].size();
        }
      }
    }
    this.logMessage("code.length == " + this.code.length + ", codef.length == " + this.fileIndexes.length + ", flength = " + flength + ", clength = " + this.codeLength + ", dynLabels == " + (this.dynamicLabels.size() / 2) + ", stLabels == " + this.labels.size() + ", potLocals == " + potLocalsLength);
    // fill the unassigned blocks of this file (up to block flength - 1) from the back with the
    // current file number
    for (int i = flength - 1; i >= 0; i--) {
      // Stops at the first claimed block, which belongs to an earlier file. With file 0 on blocks
      // 0 to 2 and flength 4, only block 3 becomes file 1.
      if (this.fileIndexes[i] < 0) this.fileIndexes[i] = this.fileCount;
      else break;
    }
    // Advances the index so the next file's labels and potential locals go to a new slot.
    this.fileCount++;
  }

  public final void rewind() {
    // Restarts at the first code entry and looks up its owning file.
    this.pc = 0;
    this.currentFile = this.fileOf(this.pc);
  }

  public final boolean gotoLabel(String name) {
    Object o;
    name = StringUtil.normalize(expandVariables(name));
    if ((o = this.labels.get(name)) != null) {
      this.pc = ((Integer)o).intValue();
      this.currentFile = this.fileOf(this.pc); //reset the current file
      this.countLabelUse(name);
      this.fileName = name;
      return true;
    } else if (name.startsWith("@codepointer:")) {
      // The text after the prefix must be a decimal number, or parseInt throws
      // NumberFormatException. For example, "@codepointer:128" jumps to position 128.
      int destinationPointer = Integer.parseInt(name.substring("@codepointer:".length()));
      this.pc = destinationPointer;
      this.currentFile = this.fileOf(this.pc);
      // Code-pointer jumps are not counted as label uses.
      this.fileName = name;
      return true;
    } else {
      Enumeration labelsAndPositions = this.dynamicLabels.elements();
      String elem;
      while (labelsAndPositions.hasMoreElements()) {
        elem = expandVariables(labelsAndPositions.nextElement().toString());
        o = labelsAndPositions.nextElement();
        if (name.equalsIgnoreCase(elem)) {
          this.pc = ((Integer)o).intValue();
          this.currentFile = this.fileOf(this.pc); //reset the current file
          this.countLabelUse(name);
          this.fileName = name;
          return true;
        }
      }
    }
    this.logMessage("quest error: label \"" + name + "\" not found");
    this.pc = -1;
    this.player.labelNotFound(name);
    return false;
  }

  /**
   * Counts go into the table of the file where the jump landed, keyed by the text after the first
   * ':' of the normalized name. Each use adds one to the stored string, so "1" becomes "2".
   */
  private void countLabelUse(String name) {
    String text, count;
    text = name.substring((name.indexOf(':') + 1));
    // Names that still contain a reference are not counted.
    if (hasVariableRef(text)) return;
    // Only files that declared a static label have a table (see addLabel); others count nothing.
    if (this.labelCounts == null || this.currentFile >= this.labelCounts.length) return;
    if ((count = (String)this.labelCounts[this.currentFile].get(text)) == null) this.labelCounts[this.currentFile].put(text, "1");
    else this.labelCounts[this.currentFile].put(text, String.valueOf((Integer.parseInt(count) + 1)));
  }

  /**
   * Example: pc 130 lies in block 2, so the result is fileIndexes[2], which is -1 for a block no
   * file has claimed.
   */
  private int fileOf(int startpos) {
    return this.fileIndexes[(startpos / 64)];
  }

  /**
   * Takes the player's answer after opcode 33. The name was expanded when the opcode ran and is
   * expanded once more here. Nothing is stored when opcode 32 has cleared the name.
   */
  public final void assignPending(String value) {
    if (this.pendingName != null) this.locals[this.currentFile].put(StringUtil.normalize(this.expandVariables(this.pendingName)), value);
  }

  /**
   * Pairs with opcode 27: the name parked in stackValue is expanded, normalized and assigned
   * value, then cleared. A second call without a new opcode 27 therefore throws
   * NullPointerException.
   */
  public final void assignStacked(String value) {
    this.locals[this.currentFile].put(StringUtil.normalize(this.expandVariables(this.stackValue.toString())), value);
    this.stackValue = null;
  }

  /**
   * Requires labelCounts to be non-null. Locals are dropped rather than emptied, so the next run()
   * creates fresh tables for all files. Label counts go back to "0" but keep their keys, and pc
   * returns to 0.
   */
  public final void resetLocals() {
    this.locals = null;
    Enumeration e;
    for (int i = 0; i < this.labelCounts.length; i++) {
      e = this.labelCounts[i].keys();
      while (e.hasMoreElements()) this.labelCounts[i].put(e.nextElement(), "0");
    }
    this.rewind();
  }

  public final void stop() {
    // Only sets a flag. The run loop checks it before the next opcode and then clears it, so the
    // current statement still completes.
    stopped = true;
  }

  /**
   * Registers the name exactly as given, without normalizing, for the file being compiled, and
   * isDefined tests it the same raw way. The array grows to fileCount + 1 while keeping old
   * entries, and files that register nothing keep a null slot.
   */
  public final void addPotentialLocal(String name) {
    if (this.potentialLocals == null) this.potentialLocals = new Hashtable[(this.fileCount + 1)];
    int findex = this.fileCount;
    if (findex >= this.potentialLocals.length) {
      Hashtable[] temp = new Hashtable[(findex + 1)];
      System.arraycopy(this.potentialLocals, 0, temp, 0, this.potentialLocals.length);
      this.potentialLocals = temp;
    }
    if (this.potentialLocals[findex] == null) this.potentialLocals[findex] = new Hashtable();
    this.potentialLocals[findex].put(name, "");
  }

  /**
   * Debug dump to the output stream, with one line per file slot.
   */
  public final void printPotentialLocals() {
    this.out.println("-");
    if (this.potentialLocals == null) {
      this.out.println("no potential locals");
      return;
    }
    this.out.println("potential locals files: " + this.potentialLocals.length);
    for (int i = 0; i < this.potentialLocals.length; i++) {
      if (this.potentialLocals[i] == null) {
        this.out.println("potential locals of file " + i + " is null");
      } else {
        this.out.print("potential locals of file " + i + ":");
        Enumeration e = this.potentialLocals[i].keys();
        while (e.hasMoreElements()) { this.out.print(" "); this.out.print(e.nextElement().toString()); }
        this.out.println();
      }
    }
  }

  /**
   * Executes statements from pc until an opcode hands control back or stop() is called. Opcodes
   * 10, 27, 30, 32, 33, 35 and 36 and a numeric pause return without clearing stopped. The caller
   * resumes by calling run() again, which continues at the pc left behind.
   */
  public final void run() {
    if (this.player == null) throw new IllegalStateException("player is null");
    // one table of locals per file
    if (this.locals == null) {
      this.locals = new Hashtable[this.fileCount];
      for (int i = 0; i < this.locals.length; i++) {
        this.locals[i] = new Hashtable();
      }
    }
    // pc is -1 after a failed gotoLabel, and in that case nothing runs.
    if (this.pc < 0) return;
    this.runLevel++;
    // pc may have been set by rewind, gotoLabel or a caller, so the owning file is recomputed
    // here.
    this.currentFile = this.fileOf(this.pc); // refresh current file
    // main run loop
    while (!stopped) {
      //execute statement
      switch (this.code[this.pc++]) {

        case 27://store string and request input
          // Parks the target variable name for assignStacked, which receives the player's value
          // later.
          this.stackValue = this.getString(this.code[this.pc++]);
          this.player.requestInput();
          return;

        case 4 :
          // evaluate an expression into stackValue
          stackValue = this.evalExpression();
          break;

        case 23 ://clear inventory
          this.player.clearInventory();
          break;

        case 35 ://save
          // Returns so the player can save, and a later run() continues after this opcode.
          this.player.save();
          return;

        case 28 ://declare
          // Takes two string operands: the name, which is expanded and then normalized, and the
          // value, which is stored as written without expansion.
          this.locals[this.currentFile].put(StringUtil.normalize(this.expandVariables(this.getString(this.code[this.pc++]))), this.getString(this.code[this.pc++]));
          break;

        case 13 ://clear text
          this.player.clearText();
          break;

        case 10 :
          // end code invokation
          return;

        case 32 :
          // clear pending name and wait for a key
          this.pendingName = null;
          this.player.waitForKey();
          return;

        case 33 :
          // set pending name and wait for a key
          this.pendingName = this.expandVariables(this.getString(this.code[this.pc++]));
          this.player.waitForKey();
          return;

        case 14 :
          this.player.println("");
          break;

        case 22 ://remove an item
          this.player.removeItem(this.expandVariables(this.getString(this.code[this.pc++])));
          break;

        case 15 ://print
          // Text operands are expanded when the statement runs, so printed text shows current
          // variable values.
          this.player.print(this.expandVariables(this.getString(this.code[this.pc++])));
          break;

        case 18 ://add one item
          this.player.addItems(this.expandVariables(this.getString(this.code[this.pc++])), 1);
          break;

        case 19 ://add items
          // The count expression comes before the item-name operand; opcode 18 has only the name
          // and always adds 1.
          int value = this.toInt(this.evalExpression());
          String text = expandVariables(this.getString(this.code[this.pc++]));
          this.player.addItems(text, value);
          break;

        case 17 ://add button
          // Takes two string operands, and both are expanded.
          this.player.addButton(this.expandVariables(this.getString(this.code[this.pc++])), this.expandVariables(this.getString(this.code[this.pc++])));
          break;

        case 34 ://play sound
          this.player.playSound(this.expandVariables(this.getString(this.code[this.pc++])));
          break;

        case 36 ://save at label
          this.player.saveAt(this.expandVariables(this.getString(this.code[this.pc++])));
          return;

        case 12 ://nop
          break;

        case 24 ://reset locals
          // Clears only the current file's variables.
          this.locals[this.currentFile].clear();
          break;

        case 5 ://sets the logging line number
          // The operand is the line number itself, not a string index.
          this.lineNumber = this.code[this.pc++];
          break;

        case 29 ://pause
          // A non-numeric value logs a warning and execution goes on to the next statement. A
          // number is truncated to long, so 1500.7 becomes 1500.
          Object value_ = this.evalExpression();
          if (this.isNumeric(value_)) {
            this.player.pause(this.toLong(value_), this.runLevel);
            return;
          } else logMessage("warning: after pause statement found non-numeric value; statement is ignored");
          break;

        case 16 ://println
          this.player.println(this.expandVariables(this.getString(this.code[this.pc++])));
          break;

        case 20 ://remove one item
          this.player.removeItems(this.expandVariables(this.getString(this.code[this.pc++])), 1);
          break;

        case 21 ://remove items
          value = this.toInt(this.evalExpression());
          text = this.expandVariables(this.getString(this.code[this.pc++]));
          this.player.removeItems(text, value);
          break;

        case 11 ://conditional jump
          // The target is a raw code position read before the condition, so the condition's code
          // follows it directly. If the condition is false, pc jumps; otherwise execution
          // continues after the expression.
          int jumpLabel = this.code[this.pc++];
          if (!this.toBoolean(this.evalExpression())) this.pc = jumpLabel;
          break;

        case 25 ://jump -> goto
          // A missing label ends this invocation, as gotoLabel has left pc at -1.
          if (!this.gotoLabel(this.expandVariables(this.getString(this.code[this.pc++])))) return;
          break;

        case 26 ://subroutine call
          // The pc after the operand is kept as the return position. The callee runs in a nested
          // run() until opcode 10 or 30, and callDepth stops a nested finish from reaching the
          // player. A missing label makes the nested run return at once, and the caller continues
          // after the call.
          String pos = this.expandVariables(this.getString(this.code[this.pc++]));
          int back = this.pc;
          this.gotoLabel(pos);
          this.callDepth++;
          this.run();
          this.callDepth--;
          this.pc = back;
          break;

        case 30 ://finish
          // Only a finish at the top level tells the player. Inside a subroutine it just returns
          // to the caller.
          if (this.callDepth == 0) this.player.finish();
          return;

        case 31 ://variable assignment
          // The expanded name is stored normalized. The inv_ case, however, passes the expanded,
          // unnormalized name minus its first four characters to the player.
          String name = expandVariables(this.getString(this.code[this.pc++]));
          value_ = this.evalExpression();
          String nname = StringUtil.normalize(name);
          if (nname.startsWith("inv_")) {
            int level = this.toInt(value_);
            this.player.setItemCount(name.substring(4), level);
          } else if (nname.startsWith("style_")) {
            int rawcolor;
            if (nname.equals("style_backcolor")) {
              // Swaps the low and high bytes of the 24-bit value, so 0x112233 becomes 0x332211.
              // Negative values are ignored, and any other style_ name does nothing.
              if ((rawcolor = this.toInt(value_)) >= 0) this.player.setBackgroundColor((rawcolor & 0X000000FF) << 16 | (rawcolor & 0X0000FF00) | (rawcolor >> 16) & 0X000000FF);
            } else if (nname.equals("style_textcolor")) {
              if ((rawcolor = this.toInt(value_)) >= 0) this.player.setTextColor((rawcolor & 0X000000FF) << 16 | (rawcolor & 0X0000FF00) | (rawcolor >> 16) & 0X000000FF);
            }
          } else if (nname.equals("music")) {
            // Assigning to music plays the value as a sound instead of storing it.
            this.player.playSound(value_.toString());
          } else {
            // Any other name becomes a variable of the current file, holding the evaluated object
            // (a number, a Boolean or a String).
            this.locals[this.currentFile].put(nname, value_);
          }
          break;

        default :
          // An unknown opcode aborts with an exception. runLevel stays incremented and stopped is
          // left as it was.
          throw new IllegalStateException("FATAL ERROR! unknown expression bytecode (" + this.code[this.pc - 1] + ") at " + (this.pc - 1) + "! code invokation is breaked!");
      }
    }
    // Reached only when stop() ended the loop. Clearing the flag lets the next run() execute.
    this.stopped = false;
  }

  /* this defines the expressions, i.e. statements with value */
  
  private Object evalExpression() {
    // Expressions are prefix code: an opcode followed by its operands' code, evaluated by
    // recursion. For example, 76, 81, i, 81, j adds the string literals at indexes i and j.
    switch (this.code[this.pc++]) {

      case 67 ://or
        {
          // Both sides are always evaluated, even when the left already decides the result,
          // because the right side's code must be consumed to move pc past it.
          Object left = this.evalExpression();
          Object right = this.evalExpression();
          return new Boolean(this.toBoolean(left) || this.toBoolean(right));
        }

      case 68 ://and
        {
          Object left = this.evalExpression();
          Object right = this.evalExpression();
          return new Boolean(this.toBoolean(left) && this.toBoolean(right));
        }

      case 76 ://add
        // String operands are expanded and converted by StringUtil.parseLiteral, and a non-numeric
        // side counts as 0. So "5" plus "abc" gives Long 5, and a whole-number sum comes back as
        // Long.
        Object valueA = this.evalExpression();
        Object valueB = this.evalExpression();
        if (valueA.getClass() == String.class) {
          valueA = StringUtil.parseLiteral(expandVariables(valueA.toString()));
        }
        if (valueB.getClass() == String.class) {
          valueB = StringUtil.parseLiteral(expandVariables(valueB.toString()));
        }
        if (this.isNumeric(valueA)) {
          if (this.isNumeric(valueB)) return this.toNumber(this.toDouble(valueA) + this.toDouble(valueB));
          else return this.toNumber(this.toDouble(valueA));
        } else {
          if (this.isNumeric(valueB)) return this.toNumber(0 + this.toDouble(valueB));
          else return this.toNumber(0);
        }

      case 77 ://subtract
        // A non-numeric side counts as 0 and is logged; when both sides are non-numeric the result
        // is Long 0.
        valueA = this.evalExpression();
        valueB = this.evalExpression();
        if (valueA.getClass() == String.class) {
          valueA = StringUtil.parseLiteral(expandVariables(valueA.toString()));
        }
        if (valueB.getClass() == String.class) {
          valueB = StringUtil.parseLiteral(expandVariables(valueB.toString()));
        }
        if (this.isNumeric(valueA)) {
          if (this.isNumeric(valueB)) return this.toNumber((this.toDouble(valueA) - this.toDouble(valueB)));
          else {            this.logMessage("math error: number - non-number, non-number replaced by 0... " + valueA + " - " + valueB);
            return valueA;
          }
        } else {
          if (this.isNumeric(valueB)) {            this.logMessage("math error: non-number - number, non-number replaced by 0... " + valueA + " - " + valueB);
            return new Double((0 - this.toDouble(valueB)));
          }
          else {
            this.logMessage("math error: non-number - non-number, operation returns 0... " + valueA + " - " + valueB);
            return new Long(0);
          }
        }

      case 78 ://multiply
        // Any non-numeric side makes the product Long 0, with a log line.
        valueA = this.evalExpression();
        valueB = this.evalExpression();
        if (valueA.getClass() == String.class) {
          valueA = StringUtil.parseLiteral(expandVariables(valueA.toString()));
        }
        if (valueB.getClass() == String.class) {
          valueB = StringUtil.parseLiteral(expandVariables(valueB.toString()));
        }
        if (this.isNumeric(valueA)) {
          if (this.isNumeric(valueB)) return this.toNumber(this.toDouble(valueA) * this.toDouble(valueB));
          else {            this.logMessage("math error: number * non-number, non-number replaced by 0... " + valueA + " * " + valueB);
            return new Long(0); //data type safety
          }
        } else {
          if (this.isNumeric(valueB)) {
            this.logMessage("math error: non-number * number, non-number replaced by 0... " + valueA + " * " + valueB);
            return new Long(0); //data type safety
          }
          else {
            this.logMessage("math error: non-number * non-number, operation returns 0... " + valueA + " * " + valueB);
            return new Long(0); //data type safety
          }
        }

      case 79 ://divide
        valueA = this.evalExpression();
        valueB = this.evalExpression();
        return this.divide(valueA, valueB);

      case 80 ://push value
        // A defined name pushes its value. An undefined name pushes its own expanded text, which
        // later coercion may still parse as a number.
        String name = this.expandVariables(this.getString(this.code[this.pc++]));
        Object result;
        if (this.isDefined(name)) {
          result = this.loadValue(name);
        } else {
          result = name;
        }
        return result;

      case 81 ://push literal string
        String value;
        Object result2;
        // A missing string index logs a warning and yields Long 0.
        if ((value = this.getString(this.code[this.pc++])) != null) {
          result2 = value;
        } else {
          this.logMessage("warning: string #" + value + " can not be loaded, returned 0 instead");
          result2 = new Long(0);
        }
        return result2;

      case 75 ://negation
        // Uses toBoolean, so "0", 0.5 and any non-numeric text all negate to true.
        return new Boolean(!this.toBoolean(this.evalExpression()));

      case 74 ://lesser than
        // Strings are expanded and parsed first. Two numbers compare as doubles within 0.000001, a
        // number against a non-number compares the number with 0, and two non-numbers compare as
        // text. So "9" < "10" is true, although as text "10" sorts first.
        Object value1 = this.evalExpression();
        Object value2 = this.evalExpression();
        if (value1.getClass() == String.class) {
          value1 = StringUtil.parseLiteral(expandVariables(value1.toString()));
        }
        if (value2.getClass() == String.class) {
          value2 = StringUtil.parseLiteral(expandVariables(value2.toString()));
        }
        return new Boolean(this.isNumeric(value1) ? (this.isNumeric(value2) ? (compare(this.toDouble(value1), this.toDouble(value2)) < 0) : (compare(this.toDouble(value1), 0) < 0)) : (this.isNumeric(value2) ? (compare(0, this.toDouble(value2)) < 0) : (value1.toString().compareTo(value2.toString()) < 0)));

      case 73 ://greater than
        value1 = this.evalExpression();
        value2 = this.evalExpression();
        if (value1.getClass() == String.class) {
          value1 = StringUtil.parseLiteral(expandVariables(value1.toString()));
        }
        if (value2.getClass() == String.class) {
          value2 = StringUtil.parseLiteral(expandVariables(value2.toString()));
        }
        return new Boolean(this.isNumeric(value1) ? (this.isNumeric(value2) ? (compare(this.toDouble(value1), this.toDouble(value2)) > 0) : (compare(this.toDouble(value1), 0) > 0)) : (this.isNumeric(value2) ? (compare(0, this.toDouble(value2)) > 0) : (value1.toString().compareTo(value2.toString()) > 0)));

      case 72 ://equals
        // Equality uses the same tolerance, so 0.1 + 0.2 equals 0.3. Text such as "abc" equals any
        // number within 0.000001 of 0.
        value1 = this.evalExpression();
        value2 = this.evalExpression();
        if (value1.getClass() == String.class) {
          value1 = StringUtil.parseLiteral(expandVariables(value1.toString()));
        }
        if (value2.getClass() == String.class) {
          value2 = StringUtil.parseLiteral(expandVariables(value2.toString()));
        }
        return new Boolean(this.isNumeric(value1) ? (this.isNumeric(value2) ? (compare(this.toDouble(value1), this.toDouble(value2)) == 0) : (compare(this.toDouble(value1), 0) == 0)) : (this.isNumeric(value2) ? (compare(0, this.toDouble(value2)) == 0) : (value1.toString().compareTo(value2.toString()) == 0)));

      case 71 ://not equals
        value1 = this.evalExpression();
        value2 = this.evalExpression();
        if (value1.getClass() == String.class) {
          value1 = StringUtil.parseLiteral(expandVariables(value1.toString()));
        }
        if (value2.getClass() == String.class) {
          value2 = StringUtil.parseLiteral(expandVariables(value2.toString()));
        }
        return new Boolean(this.isNumeric(value1) ? (this.isNumeric(value2) ? (compare(this.toDouble(value1), this.toDouble(value2)) != 0) : (compare(this.toDouble(value1), 0) != 0)) : (this.isNumeric(value2) ? (compare(0, this.toDouble(value2)) != 0) : (value1.toString().compareTo(value2.toString()) != 0)));

      case 70 ://lesser than or equal
        value1 = this.evalExpression();
        value2 = this.evalExpression();
        if (value1.getClass() == String.class) {
          value1 = StringUtil.parseLiteral(expandVariables(value1.toString()));
        }
        if (value2.getClass() == String.class) {
          value2 = StringUtil.parseLiteral(expandVariables(value2.toString()));
        }
        return new Boolean(this.isNumeric(value1) ? (this.isNumeric(value2) ? (compare(this.toDouble(value1), this.toDouble(value2)) <= 0) : (compare(this.toDouble(value1), 0) <= 0)) : (this.isNumeric(value2) ? (compare(0, this.toDouble(value2)) <= 0) : (value1.toString().compareTo(value2.toString()) <= 0)));

      case 69 ://greater than or equal
        value1 = this.evalExpression();
        value2 = this.evalExpression();
        if (value1.getClass() == String.class) {
          value1 = StringUtil.parseLiteral(expandVariables(value1.toString()));
        }
        if (value2.getClass() == String.class) {
          value2 = StringUtil.parseLiteral(expandVariables(value2.toString()));
        }
        return new Boolean(this.isNumeric(value1) ? (this.isNumeric(value2) ? (compare(this.toDouble(value1), this.toDouble(value2)) >= 0) : (compare(this.toDouble(value1), 0) >= 0)) : (this.isNumeric(value2) ? (compare(0, this.toDouble(value2)) >= 0) : (value1.toString().compareTo(value2.toString()) >= 0)));

      default :
        throw new IllegalStateException("FATAL ERROR! unknown expression bytecode (" + this.code[this.pc - 1] + ")! code invokation is breaked!");
    }
  }

  /**
   * Lookup order: rnd (a new double in [0,1) on each read), time (seconds since midnight UTC, e.g.
   * 3661 at 01:01:01), inv_ counts, a positive attribute count, the current file's locals, each
   * file's locals in order, the current file's label use count, a positive item count, and finally
   * Long 0. The first hit wins, so a local from another file is seen only when the current file
   * has none of that name.
   */
  private Object loadValue(String name) {
    String nname = StringUtil.normalize(name);
    // engine specific variables
    if (nname.equals("rnd")) return new Double(this.random.nextDouble());
    else if (nname.equals("time")) return new Integer((int)((System.currentTimeMillis() / 1000) % 86400));
    else if (nname.startsWith("inv_")) return new Integer(this.player.getItemCount(nname.substring(4), false));
    int intvalue;
    // intvalue determined by attributes
    if ((intvalue = this.player.getItemCount(name, true)) > 0) return new Integer(intvalue);
    // get the object from correct hashmap
    Object value;
    // test local variable of the current file
    if ((value = this.locals[this.currentFile].get(nname)) != null)
    return value; //may be number or string, don't know
    // test all files
    for (int i = 0; i < this.fileCount; i++) {
      if ((value = this.locals[i].get(nname)) != null) //return value (object)
      return value; //may be number or string, don't know
    }
    // intvalue determined by label use
    if ((intvalue = this.labelCounts == null ? -1 : (this.currentFile >= this.labelCounts.length || this.labelCounts[this.currentFile] == null ? -1 : ((String)this.labelCounts[this.currentFile].get(nname)) == null ? -1 : Integer.parseInt(((String)this.labelCounts[this.currentFile].get(nname))))) >= 0) //return number or zero
    return new Integer(intvalue);
    // count matching attributes by name
    if ((intvalue = this.player.getItemCount(nname, false)) > 0)
    return new Integer(intvalue);
    // default
    return new Long(0);
  }

  /**
   * Mirrors loadValue's order and also checks the current file's potential locals, using the raw
   * name. A label counts as defined even when its count is 0, and rnd and time are always defined,
   * so push value reads them instead of pushing their text.
   */
  public final boolean isDefined(String name) {
    String nname = StringUtil.normalize(name);
    // engine specific variables
    if (nname.equals("rnd")) return true;
    else if (nname.equals("time")) return true;
    // An inv_ name is defined only when the player has the item; otherwise the check falls through
    // to the other sources.
    if (nname.startsWith("inv_") && this.player.hasItem(nname.substring(4), false)) return true;
    if (this.player.hasItem(name, true)) return true;
    // get the object from correct hashmap
    Object value;
    // test local variable of the current file
    if ((value = this.locals[this.currentFile].get(nname)) != null) return true;
    // test all files
    for (int i = 0; i < this.fileCount; i++) {
      if ((value = this.locals[i].get(nname)) != null) return true;
    }
    // test list of possible locals
    if (this.potentialLocals != null ? (this.currentFile < this.potentialLocals.length ? (this.potentialLocals[this.currentFile] != null ? this.potentialLocals[this.currentFile].containsKey(name) : false) : false) : false) return true;
    // test label (label may work as a local)
    if (this.labelCounts != null ? (this.currentFile < this.labelCounts.length && this.labelCounts[this.currentFile] != null ? this.labelCounts[this.currentFile].containsKey(nname) : false) : false) return true;
    // test attribute
    if (this.player.hasItem(name, false)) return true;
    return false;
  }

  /**
   * Frees the code and tables and closes the string table, but keeps labelCounts, dynamicLabels
   * and runLevel. Afterwards hasCode is false, and reset must be called before appendCode.
   */
  public final void clear() {
    // free the compiled code and tables
    this.code = null;
    this.fileIndexes = null;
    this.locals = null;
    this.labels = null;
    this.potentialLocals = null;
    this.fileCount = 0;
    this.strings.close();
  }

  /**
   * Scans right to left for a '#' that opens a reference closed by a later '$', in the forms
   * #%...$, ##...$ and #...$. "#$" and "#/$" are escapes, not references. So "go#room$" is true,
   * "a#$b" is false, and "a#b" is false because no '$' follows.
   */
  private static boolean hasVariableRef(String name) {
    int last = name.length() - 1; // start from the right side
    int pos;
    while ((pos = name.lastIndexOf('#', last)) >= 0) {
      if (name.startsWith("#$", pos)) {
        last = pos - 1; // this is no variable reference
      } else if (name.startsWith("#/$", pos)) {
        last = pos - 1; // this is no variable reference
      } else if (name.startsWith("#%", pos)) {
        int closingPos; // type: #%<code>$
        if ((closingPos = name.indexOf('$', pos + 2)) < 0) {
          // this is no correct variable reference
          last = pos - 1; // look for another variable reference
        } else return true;
      } else if (name.startsWith("##", pos - 1)) {
        pos--;
        int closingPos; // type: ##<code>$
        if ((closingPos = name.indexOf('$', pos + 2)) < 0) {
          // this is no correct variable reference
          last = pos - 1; // look for another variable reference
        } else return true;
      } else if (name.startsWith("#", pos)) {
        int closingPos; // type: #<code>$
        if ((closingPos = name.indexOf('$', pos + 1)) < 0) {
          // this is no correct variable reference
          last = pos - 1; // look for another variable reference
        } else return true;
      } else last = pos - 1; // search for another variable reference
    }
    return false;
  }

  /**
   * Expands references from right to left. Text inserted by "#%…$" is not scanned again, so a
   * value that refers to itself is inserted once. "#$" becomes a space and "#/$" a newline.
   */
  private String expandVariables(String str) {
    int last = str.length() - 1; // start from the right side
    int pos;
    while ((pos = str.lastIndexOf('#', last)) >= 0) {
      if (str.startsWith("#$", pos)) {
        // last is not moved, so scanning continues to the left of the replacement. lastIndexOf
        // accepts a start index beyond the shortened string.
        str = str.substring(0, pos) + " " + str.substring(pos + 2);
      } else if (str.startsWith("#/$", pos)) {
        str = str.substring(0, pos) + "\n" + str.substring(pos + 3);
      } else if (str.startsWith("#%", pos)) {
        int closingPos; // type: #%<code>$
        if ((closingPos = str.indexOf('$', pos + 2)) < 0) {
          // this is no correct variable reference
          last = pos - 1; // look for another variable reference
          continue;
        }
        Object result;
        if ((result = this.evalSubExpression(str.substring(pos + 2, closingPos))) != null) {
          str = str.substring(0, pos) + result + str.substring(closingPos + 1);
          last = pos - 1; // the inserted value is not scanned again
        } else {
          // When a reference cannot be compiled, its text is kept as written, the parts on either
          // side are expanded separately, and the loop stops.
          str = this.expandVariables(str.substring(0, pos)) + str.substring(pos, closingPos + 1) + this.expandVariables(str.substring(closingPos + 1));
          break;
        }
      } else if (str.startsWith("##", pos - 1)) {
        pos--;
        int closingPos; // type: ##<code>$
        if ((closingPos = str.indexOf('$', pos + 2)) < 0) {
          // this is no correct variable reference
          last = pos - 1; // look for another variable reference
          continue;
        }
        Object result;
        if ((result = this.evalSubExpression(str.substring(pos + 2, closingPos))) != null) {
          char[] chars;
          // Inserts the single character with that code, so a result of 65 gives "A"; a
          // non-integer result gives '?'.
          if (this.isInteger(result)) chars = new char[] { (char)(this.toInt(result)) };
          else chars = new char[] { '?' };
          // last keeps its old value, so the inserted text lies in the range still being scanned
          // and may be expanded again, unlike #%...$.
          str = str.substring(0, pos) + new String(chars) + str.substring(closingPos + 1);
        } else {
          str = this.expandVariables(str.substring(0, pos)) + str.substring(pos, closingPos + 1) + this.expandVariables(str.substring(closingPos + 1));
          break;
        }
      } else if (str.startsWith("#", pos)) {
        int closingPos; // type: #<code>$
        if ((closingPos = str.indexOf('$', pos + 1)) < 0) {
          // this is no correct variable reference
          last = pos - 1; // look for another variable reference
          continue;
        }
        Object result;
        if ((result = this.evalSubExpression(str.substring(pos + 1, closingPos))) != null) {
          // Numbers are inserted truncated to int, so 2.75 becomes "2"; other values are inserted
          // as text. As with ##, the inserted text may be scanned again.
          str = str.substring(0, pos) + (this.isNumeric(result) ? Integer.toString(toInt(result)) : result.toString()) + str.substring(closingPos + 1);
        } else {
          str = this.expandVariables(str.substring(0, pos)) + str.substring(pos, closingPos + 1) + this.expandVariables(str.substring(closingPos + 1));
          break;
        }
      } else last = pos - 1; // this is no variable reference
    }
    return str;
  }

  /**
   * Compiles the expression into a fresh 64-entry buffer and runs it as opcode 4 followed by
   * opcode 10. The caller's code, pc, codeLength and currentFile are restored afterwards, so this
   * is safe to use in the middle of a statement. Returns null if compilation fails.
   */
  private Object evalSubExpression(String expression) {
    // run() sets currentFile from fileIndexes[0] for the temporary pc 0. While the sub-expression
    // runs, variables therefore resolve against the file owning block 0, not the caller's file.
    int[] temp_code = this.code;
    int temp_pc = this.pc;
    int temp_codeLength = this.codeLength;
    int temp_currentFile = this.currentFile;
    Object o = null;
    // 64 entries is only the starting capacity; appendCode doubles it for longer expressions.
    this.code = new int[64];
    this.pc = 0;
    this.codeLength = 0;
    this.appendCode(4); // evaluate expression
    if (this.expressionCompiler.compileExpression(expression, StringUtil.normalize(expression), false)) {
      this.appendCode(10);
      // Each run() increments runLevel, so expanding text also changes the level that isRunLevel
      // compares with.
      this.run();
      o = this.stackValue;
      this.stackValue = null;
    }
    this.code = temp_code;
    this.pc = temp_pc;
    this.codeLength = temp_codeLength;
    this.currentFile = temp_currentFile;
    return o;
  }

  /**
   * Returns the index that string operands in code use to refer to this text.
   */
  public final int internString(String str) { return this.strings.addString(str); }

  private String getString(int index) { return this.strings.getString(index); }

  /**
   * Long and Double are numeric by type. Anything else, including Integer and Boolean, is expanded
   * and parsed first as long, then as double, so "42" and "3.5" are numeric while "true" is not.
   */
  public final boolean isNumeric(Object value) {
    if (value instanceof Long) return true;
    else if (value instanceof Double) return true;
    else {
      String s = this.expandVariables(value.toString());
      try { Long.parseLong(s); return true; } catch (Exception e) {        try { Double.parseDouble(s); return true; } catch (Exception f) {        }
      }
    }
    return false;
  }

  /**
   * A Double counts as an integer when it is within 0.000001 of its int value, so 3.0000001 does
   * and 3.5 does not. Strings must parse as long.
   */
  private boolean isInteger(Object value) {
    if (value instanceof Long) return true;
    else if (value instanceof Double) {
      if (Math.abs(((Double)value).intValue() - ((Double)value).doubleValue()) < 0.000001) return true;
      else return false;
    }
    else {
      String s = this.expandVariables(value.toString());
      try { Long.parseLong(s); return true; } catch (Exception e) {        return false;
      }
    }
  }

  /**
   * Long values outside int range wrap in the cast, and doubles truncate toward zero, so -2.7
   * gives -2. Unparseable text logs an error and gives 0.
   */
  private int toInt(Object value) {
    if (value instanceof Long) return (int)((Long)value).longValue();
    else if (value instanceof Double) return (int)((Double)value).doubleValue();
    else {
      String s = this.expandVariables(value.toString());
      long l;
      try { l = Long.parseLong(s); return (int)l; } catch (Exception e) {        double d;
        try { d = Double.parseDouble(s); return (int)d; } catch (Exception f) {          // runtime warning
          this.logMessage("error in quest: could not convert non-number value to value... " + value);
          return 0;
        }
      }
    }
  }

  /**
   * Same rules as toInt, without the narrowing to int.
   */
  private long toLong(Object value) {
    if (value instanceof Long) return ((Long)value).longValue();
    else if (value instanceof Double) return (long)((Double)value).doubleValue();
    else {
      String s = this.expandVariables(value.toString());
      try { return Long.parseLong(s); } catch (Exception e) {        try { return (long)Double.parseDouble(s); } catch (Exception f) {          // runtime warning
          this.logMessage("error in quest: could not convert non-number value to value... " + value);
          return 0;
        }
      }
    }
  }

  /**
   * Unlike isNumeric and toInt, this accepts Integer directly, as produced by loadValue for counts
   * and time.
   */
  private double toDouble(Object value) {
    if (value instanceof Integer) return ((Integer)value).intValue();
    else if (value instanceof Long) return ((Long)value).longValue();
    else if (value instanceof Double) return ((Double)value).doubleValue();
    else {
      String s = this.expandVariables(value.toString());
      try { return Long.parseLong(s); } catch (Exception e) {        try { return Double.parseDouble(s); } catch (Exception f) {          // runtime warning
          this.logMessage("error in quest: could not convert non-number value to value... " + value);
          return 0;
        }
      }
    }
  }

  /**
   * Booleans keep their value. Numbers are true when their int value is non-zero, so 0.5 is false
   * because it truncates to 0. All other text is false.
   */
  private boolean toBoolean(Object value) {
    if (value.getClass() == String.class) {
      value = StringUtil.parseLiteral(expandVariables(value.toString()));
    }
    if (value instanceof Boolean) return ((Boolean)value).booleanValue();
    else {
      String s = value.toString();
      if (this.isNumeric(s)) {
        int temp = this.toInt(s);
        if (temp != 0) return true;
        else return false;
      }
      else return false;
    }
  }

  /**
   * Values within 0.000001 of each other count as equal, so 0.1 + 0.2 equals 0.3.
   */
  private static int compare(double a, double b) {
    if (Math.abs(a - b) < 0.000001) return 0;
    if (a > b) return 1;
    else return -1;
  }

  /**
   * Whole results become Long and others Double: 6.0000001 gives Long 6 and 2.5 gives Double 2.5.
   * The cast truncates toward zero, so -2.9999999 stays a Double.
   */
  private static Object toNumber(double d) {
    long l = (long) d;
    if (Math.abs(d - l) <= 0.000001) return new Long(l);
    else return new Double(d);
  }

  /**
   * Only two numbers produce a quotient: 7 / 2 gives Double 3.5 and 6 / 3 gives Long 2. A zero
   * divisor or a non-numeric side logs a message and gives Long 0.
   */
  private Object divide(Object value1, Object value2) {
    if (value1.getClass() == String.class) {
      value1 = StringUtil.parseLiteral(expandVariables(value1.toString()));
    }
    if (value2.getClass() == String.class) {
      value2 = StringUtil.parseLiteral(expandVariables(value2.toString()));
    }
    if (this.isNumeric(value1)) {
      if (this.isNumeric(value2)) {
        try {
          double dividend = this.toDouble(value1);
          double divisor = this.toDouble(value2);
          // floating point division does not throw on zero by itself
          if (divisor == 0) throw new ArithmeticException("/ by zero");
          return this.toNumber(dividend / divisor);
        } catch (Exception e) {
          //runtime error
          this.logMessage("math error: number / 0, operation returns 0... " + value1 + " / " + value2);
          return new Long(0);
        }
      } else {
        //runtime error
        this.logMessage("math error: number / non-number, returned 0 instead of result... " + value1 + " / " + value2);
        return new Long(0);
      }
    } else {
      if (this.isNumeric(value2)) {
        // runtime warning
        this.logMessage("math error: non-number / number, non-number replaced by 0... " + value1 + " / " + value2);
        return new Long(0); //data type safety
      } else {
        // runtime warning
        this.logMessage("math error: non-number / non-number, operation returns 0... " + value1 + " / " + value2);
        return new Long(0); //data type safety
      }
    }
  }
}
