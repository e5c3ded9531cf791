/*
 * Translates a line-based script into a flat sequence of int codes appended to a QuestInterpreter.
 * compile reads lines through a LineReader, writes a 5 and the line number ahead of each one, and
 * hands the text to parseLine. parseLine strips comments and passes the rest to compileStatement,
 * which picks a statement by its leading keyword and calls compileExpression for conditions and
 * values; that method writes each operator code ahead of its operands. Label and jump names get
 * the file name passed to compile as a prefix, and names carrying another prefix are collected as
 * includes. Warnings go to a replaceable print stream, and a statement that fails has its codes
 * cut off again.
 */
package unnamed;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.Vector;

/**
 * One instance keeps parse state between lines and between compile calls: the open block-comment
 * flag, the kind of the last statement and the last label seen.
 */
public final class ScriptCompiler {
    /**
     * Supplies the lines and the current line number, which compile writes into the code and warn
     * prints.
     */
    private LineReader reader;
    private QuestInterpreter emitter;
    /**
     * Holds the file parts of qualified names found by qualifyLabel, each kept once in first-seen
     * order; only clearIncludes empties it.
     */
    private Vector includes;
    private PrintStream output;
    /**
     * Holds the name passed to the current compile call; unqualified labels get it as a prefix, as
     * in "scope:label".
     */
    private String scope;
    private boolean inComment;
    private boolean strict;
    /**
     * Code length at the start of the current statement: parseLine rolls back to it on failure,
     * and labels record it as their target.
     */
    private int address;
    /**
     * First code of the last compiled statement: -1 at the start of each file, 3 after a label and
     * 11 after an if. The fallback rules for unrecognised lines read it.
     */
    private int lastKind;
    /**
     * Last label name built with its scope prefix; warn prints it, so messages before any label
     * show null, and compile does not reset it between files.
     */
    private String currentLabel;

    public ScriptCompiler() {
        this.strict = false;
        this.reader = new LineReader();
        this.output = System.out;
        this.includes = new Vector();
    }

    public final void setEmitter(QuestInterpreter engine) {
        emitter = engine;
    }

    /**
     * Passing null restores System.out, so warn keeps a stream to print to.
     */
    public final void setOutput(PrintStream stream) {
        if (stream == null) {
            output = System.out;
        } else {
            output = stream;
        }
    }

    /**
     * Returns true only when the reader runs out of lines and finishFile is called. It returns
     * false, after clearing the emitter's code, when a line throws or when the reader hands back
     * the very object eofMarker returns. qs1 is only passed on to the reader.
     */
    public final boolean compile(InputStream source, String fileName, boolean qs1) {
        String lastLine;

        if (fileName == null || source == null) {
            throw new NullPointerException();
        }
        if (emitter == null) {
            throw new IllegalStateException("invoker is null");
        }
        // Set before any line is parsed, because labels and qualifyLabel take it as their prefix.
        scope = fileName;
        // Only an emitter without code is wired to this compiler and reset, so a second file
        // compiled into the same emitter adds to the code already there.
        if (!emitter.hasCode()) {
            emitter.setExpressionCompiler(this);
            emitter.reset();
        }
        reader.open(source, qs1);
        lastLine = LineReader.eofMarker();
        // Each file starts with no previous statement, so the guesses in compileStatement that
        // depend on lastKind do not use the previous file's kind.
        lastKind = -1;
        String curLine;

        // The end marker is compared by reference, so only the exact object from eofMarker stops
        // the loop, not an equal string.
        while ((curLine = reader.nextLine()) != null && curLine != lastLine) {
            try {
                // Every source line, including blank and comment-only ones, gets a 5 and its line
                // number ahead of whatever parseLine emits.
                emitter.appendCode(5);
                emitter.appendCode(reader.lineNumber());
                parseLine(curLine);
            } catch (Exception ex) {
                output.println("an critical error has been ocurred, compiling stopped");
                ex.printStackTrace();
                emitter.clear();
                return false;
            }
        }
        emitter.appendCode(30);
        // Reaching the marker counts as failure, and the code just written is thrown away.
        if (curLine == lastLine) {
            emitter.clear();
            return false;
        }
        emitter.finishFile();
        return true;
    }

    public final void clearIncludes() {
        includes.removeAllElements();
    }

    public final Vector getIncludes() {
        return includes;
    }

    /**
     * Vector.contains compares with equals, so the check is case-sensitive.
     */
    public final void addInclude(String name) {
        if (!includes.contains(name)) {
            includes.addElement(name);
        }
    }

    /**
     * A failed statement leaves the code length as it was before that statement, but the 5 and
     * line number written by compile stay.
     */
    private void parseLine(String line) {
        int i;
        int j;

        if (inComment) {
            if ((i = StringUtil.indexOfText(line, "*/")) < 0) {
                return;
            }
            line = line.substring(i + 2);
            inComment = false;
        }
        // Lines over 16384 characters are cut to that length before any comment stripping.
        if (line.length() > 16384) {
            warn("warning! line separated, because it's length too large: " + line.length());
            line = line.substring(0, 16384);
        }
        // Everything from the first ';' on is discarded, even inside text meant for print.
        if ((i = line.indexOf(';')) >= 0) {
            line = line.substring(0, i);
        }
        if ((i = StringUtil.indexOfText(line, "//")) >= 0 && (i <= 0 || line.charAt(i - 1) != ':')) {
            line = line.substring(0, i);
        }
        // Two backslashes in a row also start a comment that runs to the end of the line.
        if ((i = StringUtil.indexOfText(line, "\\\\")) >= 0) {
            line = line.substring(0, i);
        }
        for (i = StringUtil.indexOfText(line, "/*"); i >= 0; i = StringUtil.indexOfText(line, "/*", i)) {
            if ((j = StringUtil.indexOfText(line, "*/", i + 2)) >= 0) {
                line = new StringBuffer(line.length() - (j + 2 - i))
                        .append(line.substring(0, i))
                        .append(line.substring(j + 2))
                        .toString();
            } else {
                inComment = true;
                line = line.substring(0, i);
                break;
            }
        }
        line = StringUtil.trimmed(line);
        if (line.length() > 0) {
            // Recorded before compiling, so a failure can roll back to it and a label on this line
            // points here.
            address = emitter.getCodeLength();
            String lowerline = StringUtil.toLower(line);

            if (!compileStatement(line, lowerline)) {
                emitter.setCodeLength(address);
            } else {
                // The kind is the first code the statement wrote, so an '&' chain records 12.
                // While lastKind is 3 from a label, this step does not overwrite it.
                if (lastKind != 3) {
                    lastKind = emitter.getCode(address);
                }
            }
        }
    }

    /**
     * Returns false when the statement can't be compiled, and the caller then truncates whatever
     * was appended. The loop unwraps the two forms that contain another statement, an if and an
     * '&' chain, before the keyword chain below picks a single statement.
     */
    private boolean compileStatement(String line, String lower) {
        int k;
        int l;
        int m;

        for (;;) {
            // Indices found in lower are applied to line, so the two must have equal lengths; a
            // mismatch only warns.
            if (line.length() != lower.length()) {
                warn("warning!!! line's and lower line's lengths are not equal");
            }
            if (!lower.startsWith("if ") && !lower.startsWith("if(")) {
                // statements chained with '&' are compiled one after another
                if (((k = line.indexOf('&')) >= 0)) {
                    // Outside an if, the first '&' anywhere splits the line, even inside text. For
                    // "a=1 & b=2" the codes are 12, then 31, "a", 81, "1", then 31, "b", 81, "2".
                    emitter.appendCode(12);
                    if (compileStatement(StringUtil.trimmed(line.substring(0, k)), StringUtil.trimmed(lower.substring(0, k)))) {
                        line = StringUtil.trimmed(line.substring(k + 1));
                        lower = StringUtil.trimmed(lower.substring(k + 1));
                        continue;
                    }
                    return false;
                }
                break;
            }
            // k is where the condition starts; for "if(" the '(' stays in the condition, and
            // compileExpression later strips it together with its ')'.
            if (lower.startsWith("if(")) {
                k = 2;
            } else {
                k = 3;
            }
            // "then" must stand as a word at paren depth 0; failing that, ")then " is accepted,
            // with m moved past its trailing space. For "if a>1 then p hi", l is 7 and m is 11,
            // giving condition "a>1" and body "p hi".
            l = indexOfWord(lower, "then");
            m = l + 4;
            if (l < 0 && (l = lower.indexOf(")then ")) >= 0) {
                l++;
                m = l + 5;
            }
            if (l < 0) {
                warn("'then' is not found after 'if' instruction");
                return false;
            }
            // When "then" sits before the condition's start, the if prefix is dropped and the rest
            // is compiled as a plain statement on the next pass.
            if (l < k) {
                line = StringUtil.trimmed(line.substring(m));
                lower = StringUtil.trimmed(lower.substring(m));
                continue;
            }
            // The slot is written as -1 and patched to the code length after the body, which
            // includes any '&' chain in the body. For "if a>1 then p hi" the codes are 11, slot,
            // 73, 80, "a", 81, "1", 15, "hi".
            emitter.appendCode(11);

            int j = emitter.getCodeLength();
            emitter.appendCode(-1);
            if (!compileExpression(StringUtil.trimmed(line.substring(k, l)), StringUtil.trimmed(lower.substring(k, l)), true)) {
                return false;
            }
            if (!compileStatement(StringUtil.trimmed(line.substring(m)), StringUtil.trimmed(lower.substring(m)))) {
                return false;
            }
            emitter.setCodeAt(j, emitter.getCodeLength());
            lastKind = 11;
            return true;
        }

        // Reached when an '&' has nothing on one side, as in "a=1 &"; it counts as success and
        // writes nothing.
        if(line.length() == 0){
            warn("warning! empty statement found");
            return true;
        }
        // "p" and "print" write 15, "pln" and "println" with text write 16, and bare "pln" or
        // "println" write 14.
        if (lower.equals("cls")) {
            emitter.appendCode(13);
        } else if (lower.equals("pln")) {
            emitter.appendCode(14);
        }  else if (lower.equals("println")) {
            emitter.appendCode(14);
        } else if (lower.startsWith("print ")) {
            // Text after the keyword is stored as written, including any further leading spaces,
            // and is never parsed as an expression.
            emitter.appendCode(15);
            emitter.appendCode(emitter.internString(line.substring(6)));
        } else if (lower.startsWith("p ")) {
            emitter.appendCode(15);
            emitter.appendCode(emitter.internString(line.substring(2)));
        } else if (lower.startsWith("println ")) {
            emitter.appendCode(16);
            emitter.appendCode(emitter.internString(line.substring(8)));
        }else if (lower.startsWith("pln ")) {
            emitter.appendCode(16);
            emitter.appendCode(emitter.internString(line.substring(4)));
        }
        else if (lower.startsWith("inv+ ")) {
            // With a comma, the part before it is an untrimmed expression and the part after it
            // the item name (code 19); without a comma, the whole rest is the name (code 18).
            if ((l = lower.indexOf(',')) < 0) {
                emitter.appendCode(18);
                emitter.appendCode(emitter.internString(StringUtil.trimmed(line.substring(5))));
            } else {
                emitter.appendCode(19);
                if (!compileExpression(line.substring(5, l), lower.substring(5, l), true)) {
                    return false;
                }
                emitter.appendCode(emitter.internString(StringUtil.trimmed(line.substring(l + 1))));
            }
        } else if (lower.startsWith("inv- ")) {
            // Mirrors inv+, with 21 for the counted form and 20 for the plain one.
            if ((l = lower.indexOf(',')) < 0) {
                emitter.appendCode(20);
                emitter.appendCode(emitter.internString(StringUtil.trimmed(line.substring(5))));
            } else {
                emitter.appendCode(21);
                if (!compileExpression(line.substring(5, l), lower.substring(5, l), true)) {
                    return false;
                }
                emitter.appendCode(emitter.internString(StringUtil.trimmed(line.substring(l + 1))));
            }
        } else if (lower.startsWith("invkill ")) {
            emitter.appendCode(22);
            emitter.appendCode(emitter.internString(StringUtil.trimmed(line.substring(8))));
        } else if (lower.startsWith("killinv ")) {
            emitter.appendCode(22);
            emitter.appendCode(emitter.internString(StringUtil.trimmed(line.substring(8))));
        } else if (lower.equals("invkill")) {
            emitter.appendCode(23);
        } else if (lower.equals("killinv")) {
            emitter.appendCode(23);
        } else if (lower.equals("perkill")) {
            emitter.appendCode(24);
        } else if (lower.equals("killper")) {
            emitter.appendCode(24);
        } else if (lower.startsWith("goto ")) {
            emitter.appendCode(25);
            emitter.appendCode(emitter.internString(qualifyLabel(StringUtil.trimmed(line.substring(5)))));
        } else if (lower.startsWith("proc ")) {
            emitter.appendCode(26);
            emitter.appendCode(emitter.internString(qualifyLabel(StringUtil.trimmed(line.substring(5)))));
        } else if (lower.startsWith("btn ")) {
            // The target before the comma is qualified like goto, and the caption after it stays
            // plain text.
            if ((l = lower.indexOf(',')) < 0) {
                warn("comma not found after 'btn' instruction");
                return false;
            } else {
                emitter.appendCode(17);
                emitter.appendCode(emitter.internString(qualifyLabel(StringUtil.trimmed(line.substring(4, l)))));
                emitter.appendCode(emitter.internString(StringUtil.trimmed(line.substring(l + 1))));
            }
        } else if (lower.equals("btn")) {
            // A bare btn only warns; it returns true with no code written.
            warn("warning! \"btn\" command without parameters detected");
        } else if (lower.startsWith("input ")) {
            emitter.appendCode(27);
            emitter.appendCode(emitter.internString(StringUtil.trimmed(line.substring(6))));
        } else if (lower.startsWith("instr ")) {
            // The name before '=' is registered as a possible local, and the text after '=' is
            // stored as a literal string rather than compiled.
            if ((l = line.indexOf('=')) >= 0) {
                String s = StringUtil.trimmed(line.substring(6, l));

                emitter.addPotentialLocal(s);
                emitter.appendCode(28);
                emitter.appendCode(emitter.internString(s));
                emitter.appendCode(emitter.internString(StringUtil.trimmed(line.substring(l + 1))));
            } else {
                warn("equal sign ('=') not found after 'instr' instruction");
                return false;
            }
        } else if (lower.startsWith(":")) {
            // A label records the address of its own line's code. A repeated name keeps its first
            // address and lastKind is set to 3 only for a new label, but currentLabel changes in
            // both cases, so later warnings name it.
            String s = StringUtil.trimmed(line.substring(1));

            currentLabel = new StringBuffer().append(scope)
                    .append(":")
                    .append(s)
                    .toString();
            if (emitter.hasLabel(currentLabel)) {
                warn(new StringBuffer().append("warning: duplicated label ")
                        .append(currentLabel)
                        .append(" has ignored")
                        .toString());
            } else {
                emitter.addLabel(currentLabel, address);
                lastKind = 3;
            }
        } else if (lower.startsWith("pause ")) {
            emitter.appendCode(29);
            if (!compileExpression(StringUtil.trimmed(line.substring(6)), StringUtil.trimmed(lower.substring(6)), true)) {
                return false;
            }
        } else if (lower.equals("anykey")) {
            emitter.appendCode(32);
        } else if (lower.startsWith("anykey ")) {
            emitter.appendCode(33);
            emitter.appendCode(emitter.internString(StringUtil.trimmed(line.substring(7))));
        } else if (lower.startsWith("music ")) {
            emitter.appendCode(34);
            emitter.appendCode(emitter.internString(StringUtil.trimmed(line.substring(6))));
        } else if (lower.startsWith("play ")) {
            emitter.appendCode(34);
            emitter.appendCode(emitter.internString(StringUtil.trimmed(line.substring(5))));
        }  else if (lower.startsWith("save ")) {
            // A named save is qualified like goto and writes 36; a bare save writes 35.
            emitter.appendCode(36);
            emitter.appendCode(emitter.internString(qualifyLabel(StringUtil.trimmed(line.substring(5)))));
        } else if (lower.equals("save")) {
            emitter.appendCode(35);
        } else if (lower.equals("end")) {
            emitter.appendCode(30);
        } else if ((l = line.indexOf('=')) >= 0) {
            String s = StringUtil.trimmed(line.substring(0, l));

            emitter.addPotentialLocal(s);
            emitter.appendCode(31);
            emitter.appendCode(emitter.internString(s));
            if (!compileExpression(StringUtil.trimmed(line.substring(l + 1)), StringUtil.trimmed(lower.substring(l + 1)), true)) {
                return false;
            }
        } else if (lower.startsWith("use_")) {
            // A use_ line becomes a label under the current scope if it is new; unlike ':' labels,
            // it does not set lastKind to 3.
            String s = StringUtil.trimmed(line);

            currentLabel = new StringBuffer().append(scope)
                    .append(":")
                    .append(s)
                    .toString();
            if (!emitter.hasLabel(currentLabel)) {
                warn(new StringBuffer().append("warning! detected label without colon: ")
                        .append(line)
                        .toString());
                emitter.addLabel(currentLabel, address);
            }
        } else {
            String s;

            // A line with no '=' whose text before the first + - * / is one word is rewritten as
            // an assignment; "x+1" becomes "x=1", keeping only the right operand. A failed nested
            // compile fails this line too, so parseLine rolls its code back.
            if ((s = fixEquation(line)) != null) {
                warn(new StringBuffer().append("warning! incremental equation error found: ")
                        .append(line)
                        .toString());
                warn(new StringBuffer().append(".. ^ corrected statement: ")
                        .append(s)
                        .toString());
                if (!compileStatement(s, StringUtil.toLower(s))) {
                    return false;
                }
            } else {
                int i;

                // A short line with an early comma is taken as a button: under 32 characters with
                // the comma before index 16. "start, Begin" stores target "scope:start" and
                // caption "Begin".
                if ((i = line.indexOf(',')) >= 0 && line.length() < 32 && i < 16) {
                    warn(new StringBuffer().append("warning! detected button without \"btn\" command: ")
                            .append(line)
                            .append(" [")
                            .append(line.length())
                            .append("]")
                            .toString());
                    emitter.appendCode(17);
                    emitter.appendCode(emitter.internString(qualifyLabel(StringUtil.trimmed(line.substring(0, i)))));
                    emitter.appendCode(emitter.internString(StringUtil.trimmed(line.substring(i + 1))));
                } else if (lastKind == 15 || lastKind == 16 || lastKind == 3) {
                    warn(new StringBuffer().append("warning! detected text out of print: ")
                            .append(line)
                            .append(" [")
                            .append(line.length())
                            .append("]")
                            .toString());
                    emitter.appendCode(lastKind == 15 ? 15 : 16);
                    emitter.appendCode(emitter.internString(line));
                } else if (lastKind == 30 || lastKind == 25) {
                    String s1 = StringUtil.trimmed(line);

                    currentLabel = new StringBuffer().append(scope)
                            .append(":")
                            .append(s1)
                            .toString();
                    if (!emitter.hasLabel(currentLabel)) {
                        warn(new StringBuffer().append("warning! detected label without colon: ")
                                .append(line)
                                .toString());
                        emitter.addLabel(currentLabel, address);
                    }
                } else if (line.indexOf("then") < 0 && line.indexOf("and") < 0 && line.indexOf("or") < 0) {
                    warn(new StringBuffer().append("warning! detected text out of print: ")
                            .append(line)
                            .append(" [")
                            .append(line.length())
                            .append("]")
                            .toString());
                    emitter.appendCode(16);
                    emitter.appendCode(emitter.internString(line));
                } else {
                    warn(new StringBuffer().append("unknown statement: ")
                            .append(line)
                            .toString());
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Splits at the earliest of + - * /, so "n*2+1" splits at the '*' and becomes "n=2+1". It
     * returns null when nothing comes before the operator, as with "-5", or when that text holds a
     * space.
     */
    private static String fixEquation(String line) {
        String s = "+-*/";
        int i = -1;

        for (int j = 0; j < s.length(); j++) {
            int k;

            if ((k = line.indexOf(s.charAt(j))) >= 0 && (i < 0 || k < i)) {
                i = k;
            }
        }
        if (i >= 0) {
            s = StringUtil.trimmed(line.substring(0, i));
            if (s.length() != 0 && s.indexOf(' ') < 0) {
                return new StringBuffer().append(StringUtil.trimmed(line.substring(0, i)))
                        .append("=")
                        .append(StringUtil.trimmed(line.substring(i + 1)))
                        .toString();
            }
        }
        return null;
    }

    /**
     * Only the first ':' splits. Both sides are trimmed and the file side is added to the
     * includes, so "intro : start" becomes "intro:start".
     */
    private String qualifyLabel(String label) {
        int i;
        String s;

        if ((i = label.indexOf(':')) < 0) {
            s = new StringBuffer(label.length() + scope.length() + 1).append(scope)
                    .append(':')
                    .append(label)
                    .toString();
        } else {
            String s1 = StringUtil.trimmed(label.substring(0, i));
            String s3 = StringUtil.trimmed(label.substring(i + 1));
            addInclude(s1);
            s = new StringBuffer(s3.length() + s1.length() + 1).append(s1)
                    .append(':')
                    .append(s3)
                    .toString();
        }
        return s;
    }

    /**
     * Each pass finds the first operator kind present at paren depth 0, writes its code and
     * compiles both sides recursively, so earlier tests bind more loosely: and, &, or, |, a
     * leading not, comparisons, +, -, *, /. Returns false on an empty part, an unmatched '(' or a
     * leaf that is neither a number nor an accepted name. Codes already written are removed here
     * only in the number-and-space case.
     */
    public final boolean compileExpression(String line, String lower, boolean checkvar) {
        int k;
        // length of the matched operator
        int len;

        for (;;) {
            if (line.length() == 0) {
                warn("warning: empty expression found");
                return false;
            }
            // k > 0 and the end check keep both sides non-empty, so an operator at either end is
            // skipped; "-5" falls through every test to the number check.
            if ((k = indexOfWord(lower, "and")) >= 0 && k > 0 && k < line.length() - 3) {
                emitter.appendCode(68);
                len = 3;
            } else if ((k = indexOfOperator(line, "&", "&")) >= 0 && k > 0 && k < line.length() - 1) {
                emitter.appendCode(68);
                len = 1;
            } else if ((k = indexOfWord(lower, "or")) >= 0 && k > 0 && k < line.length() - 2) {
                emitter.appendCode(67);
                len = 2;
            } else if ((k = indexOfOperator(lower, "|", "|")) >= 0 && k > 0 && k < line.length() - 1) {
                emitter.appendCode(67);
                len = 1;
            } else if (lower.startsWith("not ")) {
                emitter.appendCode(75);
                line = StringUtil.trimmed(line.substring(4));
                lower = StringUtil.trimmed(lower.substring(4));
                continue;
            } else if ((k = indexOfTopLevel(line, ">=")) >= 0 && k > 0 && k < line.length() - 2) {
                emitter.appendCode(69);
                len = 2;
            } else if ((k = indexOfTopLevel(line, "<=")) >= 0 && k > 0 && k < line.length() - 2) {
                emitter.appendCode(70);
                len = 2;
            } else if ((k = indexOfTopLevel(line, "<>")) >= 0 && k > 0 && k < line.length() - 2) {
                emitter.appendCode(71);
                len = 2;
            } else if ((k = indexOfTopLevel(line, ">")) >= 0 && k > 0 && k < line.length() - 1) {
                emitter.appendCode(73);
                len = 1;
            } else if ((k = indexOfTopLevel(line, "<")) >= 0 && k > 0 && k < line.length() - 1) {
                emitter.appendCode(74);
                len = 1;
            } else if ((k = indexOfTopLevel(line, "=")) >= 0 && k > 0 && k < line.length() - 1) {
                emitter.appendCode(72);
                len = 1;
            } else if ((k = indexOfTopLevel(line, "+")) >= 0 && k > 0 && k < line.length() - 1) {
                emitter.appendCode(76);
                len = 1;
            } else if ((k = indexOfTopLevel(line, "-")) >= 0 && k > 0 && k < line.length() - 1) {
                emitter.appendCode(77);
                len = 1;
            } else if ((k = indexOfTopLevel(line, "*")) >= 0 && k > 0 && k < line.length() - 1) {
                emitter.appendCode(78);
                len = 1;
            } else if ((k = indexOfTopLevel(line, "/")) >= 0 && k > 0 && k < line.length() - 1) {
                emitter.appendCode(79);
                len = 1;
            } else if ((k = indexOfTopLevel(line, " ")) >= 0 && emitter.isNumeric(StringUtil.trimmed(line.substring(0, k)))) {
                line = StringUtil.trimmed(lower.substring(0, k));
                String note = StringUtil.trimmed(lower.substring(k + 1));
                int pos = emitter.getCodeLength();

                emitter.appendCode(70);
                if (compileExpression(line, StringUtil.toLower(line), checkvar)) {
                    emitter.appendCode(80);
                    emitter.appendCode(emitter.internString(note));
                    return true;
                }
                // On failure, the 70 and anything written after it are removed again.
                emitter.setCodeLength(pos);
                return false;
            } else {
                // Text that starts with '(' loses one outer pair and is tried again, so "(a)"
                // becomes "a".
                if (!lower.startsWith("(")) {
                    break;
                }
                if (!lower.endsWith(")")) {
                    warn("')' after '(' not found");
                    return false;
                }
                String inner = StringUtil.trimmed(line.substring(1, line.length() - 1));
                lower = StringUtil.trimmed(lower.substring(1, line.length() - 1));
                line = inner;
                continue;
            }
            // '-' and '/' group from the left: the last of them that follows an operand splits, so
            // a-b-c is (a-b)-c; a '-' right after another operator is a sign.
            char op = line.charAt(k);
            if (op == '-' || op == '/') {
                // For "10-4-3", k starts at 2, and the next '-' at 4 follows a '4', so k moves to
                // 4. The codes are 77, 77, 81 "10", 81 "4", 81 "3".
                for (int m = k, n; (n = indexOfTopLevel(line.substring(m + 1), String.valueOf(op))) >= 0 && (m += n + 1) < line.length() - 1;) {
                    String left = StringUtil.trimmed(line.substring(0, m));
                    if ("+-*/".indexOf(left.charAt(left.length() - 1)) < 0) {
                        k = m;
                    }
                }
            }
            // If the left side fails, the right side is not compiled.
            return compileExpression(StringUtil.trimmed(line.substring(0, k)), StringUtil.trimmed(lower.substring(0, k)), checkvar)
                    && compileExpression(StringUtil.trimmed(line.substring(k + len)), StringUtil.trimmed(lower.substring(k + len)), checkvar);
        }
        // A leaf that parses as a long or a double becomes a literal (81) stored as its text.
        if (isNumber(line)) {
            emitter.appendCode(81);
            emitter.appendCode(emitter.internString(line));
            return true;
        }
        // With checkvar, a name may use letters, characters from 128 up, the listed punctuation
        // including space and + - * /, and digits after the first character, so "x2" is a name and
        // "2x" fails.
        if (checkvar) {
            int j;

            j = line.length();
            boolean flag;

            String s = ".,!@^~`?\"'[]{}\\_#%$+-*/ ";
            flag = true;
            int i1 = 0;

            for (; i1 < j; i1++) {
                char c = line.charAt(i1);

                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (i1 > 0 && c >= '0' && c <= '9') || c >= 128 || s.indexOf(c) >= 0) {
                    continue;
                }
                flag = false;
                break;
            }
            if (flag) {
                emitter.appendCode(80);
                emitter.appendCode(emitter.internString(line));
                return true;
            }
        } else if (emitter.isDefined(line)) {
            emitter.appendCode(80);
            emitter.appendCode(emitter.internString(line));
            return true;
        }
        return false;
    }

    /**
     * Each message is prefixed with the last label and the reader's line number, as in
     * "[scope:label:12] text".
     */
    private void warn(String s) {
        output.println(new StringBuffer().append("[")
                .append(currentLabel)
                .append(":")
                .append(reader.lineNumber())
                .append("] ")
                .append(s)
                .toString());
    }

    /**
     * compile calls open on the same reader for each new source.
     */
    public final void finish() {
        reader.close();
    }

    /**
     * Finds the first occurrence of token outside parentheses. j and k step through '(' and ')'
     * while i counts the depth, and a candidate l is accepted only once every parenthesis before
     * it is counted and i is 0. In "(a+b)*c", the '+' at depth 1 is skipped and the '*' at 5 is
     * returned; a stray ')' drops i below 0 and hides later matches.
     */
    private static int indexOfTopLevel(String line, String token) {
        int i = 0;
        char c = token.charAt(0);
        int j = line.indexOf('(');
        int k = line.indexOf(')');
        int l = line.indexOf(c);
        for (; l >= 0;) {
            if (j >= 0 && k >= 0) {
                if (j < k) {
                    if (j < l) {
                        i++;
                        j = line.indexOf('(', j + 1);
                    } else {
                        if (i == 0 && line.startsWith(token, l)) {
                            return l;
                        }
                        l = line.indexOf(c, l + 1);
                    }
                } else if (k < l) {
                    i--;
                    k = line.indexOf(')', k + 1);
                } else {
                    if (i == 0 && line.startsWith(token, l)) {
                        return l;
                    }
                    l = line.indexOf(c, l + 1);
                }
            } else if (j >= 0) {
                if (j < l) {
                    i++;
                    j = line.indexOf('(', j + 1);
                } else {
                    if (i == 0 && line.startsWith(token, l)) {
                        return l;
                    }
                    l = line.indexOf(c, l + 1);
                }
            } else if (k >= 0) {
                if (k < l) {
                    i--;
                    k = line.indexOf(')', k + 1);
                } else {
                    if (i == 0 && line.startsWith(token, l)) {
                        return l;
                    }
                    l = line.indexOf(c, l + 1);
                }
            } else {
                if (i == 0 && line.startsWith(token, l)) {
                    return l;
                }
                l = line.indexOf(c, l + 1);
            }
        }

        return -1;
    }

    /**
     * Same depth walk as indexOfTopLevel, but the match must also stand alone: a space, a
     * parenthesis or the line start before it, and one of those or the line end after it. In "sand
     * or x", the "and" inside "sand" is rejected, and "or" is found at 5.
     */
    private static int indexOfWord(String line, String token) {
        int i = 0;
        char c = token.charAt(0);
        int j = line.indexOf('(');
        int k = line.indexOf(')');
        int l = line.indexOf(c);
        int i1 = line.length() - token.length();
        for (; l >= 0;) {
            if (j >= 0 && k >= 0) {
                if (j < k) {
                    if (j < l) {
                        i++;
                        j = line.indexOf('(', j + 1);
                    } else {
                        if (i == 0 && line.startsWith(token, l) && (l <= 0 || isDelimiter(line, l - 1)) && (l >= i1 || isDelimiter(line, l + token.length()))) {
                            return l;
                        }
                        l = line.indexOf(c, l + 1);
                    }
                } else if (k < l) {
                    i--;
                    k = line.indexOf(')', k + 1);
                } else {
                    if (i == 0 && line.startsWith(token, l) && (l <= 0 || isDelimiter(line, l - 1)) && (l >= i1 || isDelimiter(line, l + token.length()))) {
                        return l;
                    }
                    l = line.indexOf(c, l + 1);
                }
            } else if (j >= 0) {
                if (j < l) {
                    i++;
                    j = line.indexOf('(', j + 1);
                } else {
                    if (i == 0 && line.startsWith(token, l) && (l <= 0 || isDelimiter(line, l - 1)) && (l >= i1 || isDelimiter(line, l + token.length()))) {
                        return l;
                    }
                    l = line.indexOf(c, l + 1);
                }
            } else if (k >= 0) {
                if (k < l) {
                    i--;
                    k = line.indexOf(')', k + 1);
                } else {
                    if (i == 0 && line.startsWith(token, l) && (l <= 0 || isDelimiter(line, l - 1)) && (l >= i1 || isDelimiter(line, l + token.length()))) {
                        return l;
                    }
                    l = line.indexOf(c, l + 1);
                }
            } else {
                if (i == 0 && line.startsWith(token, l) && (l <= 0 || isDelimiter(line, l - 1)) && (l >= i1 || isDelimiter(line, l + token.length()))) {
                    return l;
                }
                l = line.indexOf(c, l + 1);
            }
        }

        return -1;
    }

    /**
     * Same depth walk, but a match is rejected when a neighbouring character is in symbols;
     * compileExpression passes the token itself, so only a single '&' or '|' matches.
     */
    private static int indexOfOperator(String line, String token, String symbols) {
        int i = 0;
        char c = token.charAt(0);
        int j = line.indexOf('(');
        int k = line.indexOf(')');
        int l = line.indexOf(c);
        int i1 = line.length() - token.length();
        for (; l >= 0;) {
            if (j >= 0 && k >= 0) {
                if (j < k) {
                    if (j < l) {
                        i++;
                        j = line.indexOf('(', j + 1);
                    } else {
                        if (i == 0 && line.startsWith(token, l) && (l <= 0 || symbols.indexOf(line.charAt(l - 1)) < 0) && (l >= i1 || symbols.indexOf(line.charAt(l + 1)) < 0)) {
                            return l;
                        }
                        l = line.indexOf(c, l + 1);
                    }
                } else if (k < l) {
                    i--;
                    k = line.indexOf(')', k + 1);
                } else {
                    if (i == 0 && line.startsWith(token, l) && (l <= 0 || symbols.indexOf(line.charAt(l - 1)) < 0) && (l >= i1 || symbols.indexOf(line.charAt(l + 1)) < 0)) {
                        return l;
                    }
                    l = line.indexOf(c, l + 1);
                }
            } else if (j >= 0) {
                if (j < l) {
                    i++;
                    j = line.indexOf('(', j + 1);
                } else {
                    if (i == 0 && line.startsWith(token, l) && (l <= 0 || symbols.indexOf(line.charAt(l - 1)) < 0) && (l >= i1 || symbols.indexOf(line.charAt(l + 1)) < 0)) {
                        return l;
                    }
                    l = line.indexOf(c, l + 1);
                }
            } else if (k >= 0) {
                if (k < l) {
                    i--;
                    k = line.indexOf(')', k + 1);
                } else {
                    if (i == 0 && line.startsWith(token, l) && (l <= 0 || symbols.indexOf(line.charAt(l - 1)) < 0) && (l >= i1 || symbols.indexOf(line.charAt(l + 1)) < 0)) {
                        return l;
                    }
                    l = line.indexOf(c, l + 1);
                }
            } else {
                if (i == 0 && line.startsWith(token, l) && (l <= 0 || symbols.indexOf(line.charAt(l - 1)) < 0) && (l >= i1 || symbols.indexOf(line.charAt(l + 1)) < 0)) {
                    return l;
                }
                l = line.indexOf(c, l + 1);
            }
        }

        return -1;
    }

    /**
     * Space and both parentheses count; positions outside the string do not.
     */
    private static boolean isDelimiter(String line, int i) {
        if (i < 0 || i >= line.length()) {
            return false;
        }
        if (" ()".indexOf(line.charAt(i)) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * A long is tried first, then a double, so forms Double.parseDouble accepts, such as "1e3",
     * "NaN" or "Infinity", also count as numbers.
     */
    private static boolean isNumber(String line) {
        try {
            Long.parseLong(line);
            return true;
        } catch (Exception exception) {
            try {
                Double.parseDouble(line);
                return true;
            } catch (Exception exception1) {
                return false;
            }

        }

    }
}
