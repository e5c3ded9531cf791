/*
 * Acts as the interpreter's console and as the whole game screen: the interpreter writes text,
 * command buttons and inventory changes through the Console methods, and key presses drive a small
 * state machine in the int field state (0 scene, 1 main menu, 2 command list, 3 inventory, 4
 * choose a save to load, 5 choose a save to delete). paint draws according to that state, and the
 * log or variables panel can cover the scene text in any state but the inventory. Command buttons
 * are stored as menu position to label in commandMap, and picking one clears the screen and
 * restarts the interpreter at that label. Text input goes through an external action: requestInput
 * or saveAt sets inputState and runs the action, and the host answers with submitInput. saveRecord
 * writes a record and adds its path to the ".list" index that the load and delete lists are built
 * from, and handleListSelection reads the same keys back.
 */
package pridevel;

import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.Console;
import unnamed.IniStore;
import unnamed.JlfFont;
import unnamed.KeyLayoutScreen;
import unnamed.MessageOverlay;
import unnamed.PropertyMap;
import unnamed.QuestInterpreter2;
import unnamed.ScrollList;
import unnamed.SystemFont;
import unnamed.TextRenderer;
import unnamed.WrappedTextArea;

public final class QuestCanvas extends Canvas implements Console {

    /**
     * Nine system fonts, three faces times small, medium and large; they always form the first
     * nine entries of fontNames.
     */
    private static final TextRenderer[] builtinFonts;
    /**
     * Each entry is either a ready TextRenderer or a String naming a font file under /res/font/;
     * key 11 steps through them in order.
     */
    private static Object[] fontNames;

    static {
        builtinFonts = new TextRenderer[] {
            new SystemFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            new SystemFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
            new SystemFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE),
            new SystemFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            new SystemFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
            new SystemFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE),
            new SystemFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            new SystemFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
            new SystemFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE),
        };

        // When the font list resource can't be loaded (null) or has no "fontlist" entry, no names
        // are added and only the built-in fonts are offered.
        final PropertyMap properties = IniStore.load("/res/font/fontlist");
        Vector extList = new Vector();

        if (properties != null) {
            final String list = properties.getString("fontlist");
            String[] fonts;
            // Names are one per line; each is trimmed and blank lines are skipped, so "a.jlf\n\n
            // b.jlf " yields the two names "a.jlf" and "b.jlf".
            if (list != null && (fonts = PropertyMap.split("\n", list)) != null) {
                for (int i = 0; i < fonts.length; i++) {
                    final String f = fonts[i].trim();
                    if (f.length() > 0) {
                        extList.addElement(f);
                    }
                }
            }
        }

        // With no external names fontNames is the built-in array itself; otherwise, e.g. with two
        // names, an 11-slot array holds the nine built-ins followed by the names at indices 9 and
        // 10.
        if (extList.size() == 0) {
            fontNames = builtinFonts;
        } else {
            final Object[] allFonts = new Object[builtinFonts.length + extList.size()];
            System.arraycopy(builtinFonts, 0, allFonts, 0, builtinFonts.length);
            for (int i = 0; i < extList.size(); i++)
                allFonts[builtinFonts.length + i] = extList.elementAt(i);
            fontNames = allFonts;
        }
    }

    /**
     * Positions here are the codes handleMenuAction switches on (0 load, 1 reset, 2 variables, 3
     * locals, 4 delete, 5 file, 6 keys, 7 exit), so reordering the labels requires changing that
     * switch too.
     */
    private static final String[] menuItems = new String[] {
        "Load state",
        "Reset quest",
        "View variables",
        "Potential locals",
        "Delete state",
        "Quest from file",
        "Redefine keys",
        "Exit",
    };

    private QuestInterpreter2 interpreter;
    /**
     * Screen state: 0 scene, 1 main menu, 2 command list, 3 inventory, 4 pick a save to load, 5
     * pick a save to delete.
     */
    private int state = 0;
    private WrappedTextArea textPanel;

    private ScrollList menu;
    private ScrollList commandMenu;
    /**
     * Keys are command-menu positions as decimal strings and values are the labels given to
     * addButton; the whole table is replaced when a save is loaded.
     */
    private Hashtable commandMap = new Hashtable();
    private ItemUseMenu inventory;

    private WrappedTextArea logPanel;
    /**
     * When true the log panel is drawn instead of the scene text, and drawScene checks it before
     * showVariables.
     */
    private boolean showLog = false;

    /**
     * Run by requestInput and saveAt; the host is expected to answer with submitInput.
     */
    private Runnable inputAction;
    private Runnable questFileAction;
    private Runnable exitAction;
    private Runnable redefineKeysAction;

    /**
     * Set by waitForKey(); the next key press goes to the interpreter by name and skips all other key
     * handling.
     */
    private boolean awaitingKey = false;
    /**
     * Single timer used by pause; each PauseTask runs on this timer's thread, not the UI thread.
     */
    private Timer timer = new Timer();
    /**
     * Keyed status messages drawn over the scene text; entries such as "pause", "save", "load_p"
     * and "compile" are added and removed by key.
     */
    private MessageOverlay status;
    /**
     * Falls back to a default system font when the title font file can't be loaded.
     */
    private static final TextRenderer titleFont;

    static {
        final String titleFontPath = "/res/font/URW Palladio L-22(_special).jlf";
        TextRenderer font = JlfFont.load(titleFontPath, null);
        if (font == null)
            font = new SystemFont();
        titleFont = font;
    }


    /**
     * Holds a snapshot of the interpreter's variables, rebuilt by fillVariablesPanel each time it
     * is shown.
     */
    private WrappedTextArea variablesPanel;
    private boolean showVariables = false;
    /**
     * Shared by states 4 and 5; the state alone decides whether a selection loads or deletes.
     */
    private ScrollList listMenu;

    private TextRenderer font = new SystemFont();
    /**
     * Index of the next fontNames entry key 11 will apply, not of the font in use.
     */
    private int fontIndex = 0;

    /**
     * Throws NullPointerException for a null interpreter; full-screen mode is requested before any
     * panel reads getWidth and getHeight for its bounds.
     */
    public QuestCanvas(final QuestInterpreter2 interpreter) {
        if (interpreter == null)
            throw new NullPointerException();

        setFullScreenMode(true);

        this.textPanel = new WrappedTextArea()
                .setBounds(0, 0, getWidth(), getHeight())
                .setColors(0, 0x00ffffff)
                .setScrollBar(4, 0, 0x0000ff00)
                .setFont(this.font)
                ;
        this.logPanel = new WrappedTextArea()
                .setBounds(0, 0, getWidth(), getHeight())
                .setColors(0, 0x00ffffff)
                .setScrollBar(2, 0x00111111, 0x0011ff11)
                .setAutoScroll(true)
                .setFont(this.font)
                ;
        this.menu = new ScrollList()
                .setColors(0x00333333, 0x00ffffff, 0x000000ff, 0x00000000)
                .setScrollBar(2, 0x00000000, 0x00ffffff)
                .addItems(menuItems)
                .setFont(this.font)
                ;
        // Must come after addItems and setFont, since the bounds come from the menu's preferred
        // width and content height.
        layoutMenu();
        this.commandMenu = new ScrollList()
                .setColors(0x00333333, 0x00ffffff, 0x000000ff, 0x00000000)
                .setScrollBar(2, 0x00000000, 0x00ffffff)
                .setFont(this.font)
                ;

        // ugh, this stupid cyclic dependency between interpreter and console
        this.interpreter = interpreter;
        // Registers this canvas so the interpreter's output reaches the Console methods below; the
        // field is assigned first so it is set before the interpreter holds this canvas.
        this.interpreter.setConsole(this);

        this.inventory = new ItemUseMenu()
                .setStore(new StoreAccess(this))
                ;
        this.inventory
                .setScrollBar(2, 0, 0x00ffffff)
                .setBounds(0, 0, getWidth(), getHeight())
                .setColors(0x00333333, 0x00ffffff, 0x000000ff, 0x00000000)
                .setFont(this.font)
                ;
        // RepaintTask lets the overlay ask this canvas to repaint, for example when a timed
        // message changes.
        this.status = new MessageOverlay()
                .setCallback(new RepaintTask(this))
                .setFont(this.font)
                ;
        this.variablesPanel = new WrappedTextArea()
                .setColors(0x00333333, 0x00ffffff)
                .setScrollBar(2, 0x00000000, 0x00ffffff)
                .setBounds(0, 0, getWidth(), getHeight())
                .setAutoScroll(false)
                .setFont(this.font)
                ;
        this.listMenu = new ScrollList()
                .setColors(0x00333333, 0x00ffffff, 0x000000ff, 0x00000000)
                .setScrollBar(2, 0x00000000, 0x00ffffff)
                .setFont(this.font)
                ;
    }

    /**
     * Anchors the list to the bottom-right corner, clipped to the screen: on 240x320 with
     * preferred width 300 and content height 100 the bounds are (0, 220, 240, 100).
     */
    private void layoutListMenu() {
        final int w = Math.min(getWidth(), listMenu.getPreferredWidth());
        final int h = Math.min(getHeight(), listMenu.getContentHeight());
        listMenu.setBounds(getWidth() - w, getHeight() - h, w, h);
    }

    /**
     * Same bottom-right placement as layoutListMenu, applied to the main menu.
     */
    private void layoutMenu() {
        final int w = Math.min(getWidth(), menu.getPreferredWidth());
        final int h = Math.min(getHeight(), menu.getContentHeight());
        menu.setBounds(getWidth() - w, getHeight() - h, w, h);
    }

    /**
     * All four actions must be set before use: requestInput, saveAt and menu items 5 to 7 run them
     * without a null check.
     */
    public final QuestCanvas setInputAction(final Runnable action) {
        this.inputAction = action;
        return this;
    }

    public final QuestCanvas setQuestFileAction(final Runnable action) {
        this.questFileAction = action;
        return this;
    }

    public final QuestCanvas setExitAction(final Runnable action) {
        this.exitAction = action;
        return this;
    }


    public final QuestCanvas setRedefineKeysAction(final Runnable action) {
        this.redefineKeysAction = action;
        return this;
    }

    /**
     * Returns to the scene whatever the current state is.
     */
    public final void notifyKeysUpdated() {
        state = 0; // exit to scene
        status.showTimed(10000, MessageOverlay.withColor("Keys updated", 0xffff));
        repaint();
    }

    /**
     * Tells submitInput how to read the next string: a value for the quest after requestInput(), or
     * a save name after saveAt().
     */
    private int inputState;
    private static final int INPUT_NONE = 0;
    private static final int INPUT_VALUE = 1;
    private static final int INPUT_SAVE_NAME = 2;

    private String saveLabel;

    /**
     * After either case the state goes back to INPUT_NONE, so each request accepts exactly one
     * answer; with no request pending it throws IllegalStateException before changing anything. A
     * save name is handed to a SaveTask on a new thread rather than handled on the caller's
     * thread.
     */
    public final void submitInput(final String input) {
        switch (inputState) {
        case INPUT_VALUE:
            interpreter.inputReceived(input);
            break;
        case INPUT_SAVE_NAME:
            new Thread(new SaveTask(this).setText(input)).start();
            break;
        default:
            throw new IllegalStateException("wrong input state");
        }
        inputState = INPUT_NONE;
    }

    /**
     * The width is set first with the full screen height so getTotalHeight is read with the final
     * width; the list is then anchored to the bottom-left, e.g. screen height 320 and total height
     * 120 give y = 200.
     */
    private void layoutCommandMenu() {
        final int w = Math.min(getWidth(), commandMenu.getPreferredWidth());
        commandMenu.setBounds(0, 0, w, getHeight());
        final int h = Math.min(getHeight(), commandMenu.getTotalHeight());
        commandMenu.setBounds(0, getHeight() - h, w, h);
    }

    /**
     * The inventory replaces the whole screen, while every other state draws its list over the
     * scene; any other state value throws.
     */
    public final void paint(final Graphics g) {
        switch (state) {
        case 0: // scene
            drawScene(g);
            return;
        case 1: // menu
            drawScene(g);
            menu.paint(g);
            return;
        case 2: // commands
            drawScene(g);
            commandMenu.paint(g);
            return;
        case 3: // inventory
            inventory.paint(g);
            return;
        case 4: // select load
        case 5: // select delete
            drawScene(g);
            listMenu.paint(g);
            return;
        }
        throw new IllegalStateException("unknown state to paint");
    }

    /**
     * True only while compileSource is loading a quest; drawScene then draws the title over the
     * scene.
     */
    private boolean compiling = false;
    /**
     * The log panel wins over the variables panel, and the status overlay is drawn only with the
     * scene text.
     */
    private void drawScene(final Graphics g) {
        if (showLog) {
            logPanel.paint(g);
        } else if (showVariables) {
            variablesPanel.paint(g);
        } else {
            textPanel.paint(g);
            status.paint(g, getWidth(), getHeight());
        }
        if (compiling) {
            g.setColor(0xffffff);
            String title = "MobileQuest v2.0alpha";
            int width = titleFont.measureWidth(title);
            // A title too wide for the screen is split at its first space: the first word is
            // centred just above the middle, and the rest is placed so both right edges meet, e.g.
            // width 200, w1 120, w2 150 gives x 40 and x 10, both ending at 160. A title with no
            // space is not drawn when too wide.
            if (width > getWidth()) {
                int pos = title.indexOf(' ');
                if (pos >= 0) {
                    String s1 = title.substring(0, pos);
                    String s2 = title.substring(pos + 1);
                    int w1 = titleFont.measureWidth(s1);
                    int w2 = titleFont.measureWidth(s2);
                    titleFont.drawString(g, s1, (getWidth() - w1) / 2, getHeight() / 2 - titleFont.getHeight());
                    titleFont.drawString(g, s2, (getWidth() + w1) / 2 - w2, getHeight() / 2);
                }
            } else {
                titleFont.drawString(g, title, (getWidth() - width) / 2, (getHeight() - titleFont.getHeight()) / 2);
            }
        }
    }


    /**
     * Replaces the panel's text with the interpreter's full dump and scrolls back to the top.
     */
    private void fillVariablesPanel() {
        StringBuffer buf = variablesPanel.getBuffer();
        buf.setLength(0);
        buf.append(interpreter.dumpVariables(""));
        variablesPanel.refresh();
        variablesPanel.scrollToStart();
    }

    /**
     * A pending waitForKey consumes the press before any mapping. Otherwise the key's index in the
     * current layout picks the action; indices with no case here are ignored.
     */
    protected final void keyPressed(final int keyCode) {
        if (awaitingKey) {
            interpreter.keyReceived(getKeyName(keyCode));
            awaitingKey = false;
            return;
        }

        switch (KeyLayoutScreen.getInstance().indexOfKey(keyCode)) {

        case 0: // toggle log
            showLog = !showLog;
            if (showLog) {
                logPanel.showLatest();
            }
            repaint();
            return;

        case 10: // toggle variables
            showVariables = !showVariables;
            if (showVariables) {
                fillVariablesPanel();
            }
            repaint();
            return;

        case 11: // cycle font

            // Applies the entry at fontIndex, then advances with wrap-around: with 11 entries and
            // fontIndex 10, entry 10 is used and the index goes back to 0.
            final Object fontItem = fontNames[fontIndex++];
            if (fontIndex == fontNames.length) {
                fontIndex = 0;
            }
            if (fontItem instanceof TextRenderer) {
                font = (TextRenderer) fontItem;
            } else {
                // A name is loaded from /res/font/ on every selection; if loading fails the error
                // is logged and a default system font is used instead.
                String str = fontItem.toString();
                final TextRenderer jlfFont = JlfFont.load("/res/font/" + str, str);
                if (jlfFont != null) {
                    font = jlfFont;
                } else {
                    logPanel.getPrintStream().println("could not load jlf font: " + str + ", used default font");
                    status.showTimed(10000, MessageOverlay.withColor("Error loading font", 0xff00ff));
                    font = new SystemFont();
                }
            }

            // Every widget shares the current font, and the three lists are laid out again because
            // their sizes depend on it.
            textPanel.setFont(font);
            logPanel.setFont(font);
            menu.setFont(font);
            commandMenu.setFont(font);
            inventory.setFont(font);
            status.setFont(font);
            variablesPanel.setFont(font);
            listMenu.setFont(font);

            layoutCommandMenu();
            layoutListMenu();
            layoutMenu();

            logPanel.getPrintStream().println("now font is " + font.toString());
            repaint();
            break;

        case 12: // toggle commands

            // The command list opens only if the interpreter has added buttons; from any other
            // state this key returns to the scene.
            if (state == 0) {
                if (commandMenu.getItemCount() > 0) {
                    state = 2;
                }
            } else if (state == 2 || state == 1 || state == 4 || state == 5 || state == 3) {
                state = 0;
            }
            repaint();
            return;

        // Select key: opens the main menu from the scene, or acts on the highlighted entry; in the
        // inventory it cancels a pending use rather than using an item.
        case 13: // menu / select

            if (state == 0) {
                state = 1;
            } else if (state == 2) {
                runCommand(commandMenu.getSelectedIndex());
            } else if (state == 1) {
                handleMenuAction(menu.getSelectedIndex());
            } else if (state == 3) {
                inventory.cancelUse();
            } else if (state == 4) {
                handleListSelection(listMenu.getSelectedIndex());
            } else if (state == 5) {
                handleListSelection(listMenu.getSelectedIndex());
            }
            repaint();
            return;

        case 14: // toggle inventory

            // Toggles between the inventory and the scene from any state.
            if (state == 3) {
                state = 0;
            } else {
                state = 3;
            }
            repaint();
            return;

        case 15: // back

            // In the inventory, a use that cancelUse reports as cancelled keeps the inventory
            // open; every other case returns to the scene. The log and variables panels are hidden
            // either way.
            if (state != 3 || !inventory.cancelUse()) {
                state = 0;
            }
            showLog = false;
            showVariables = false;
            repaint();
            return;

        case 16:

            // Scrolls one step; a shown variables or log panel takes priority over the widget of
            // the current state.
            if (showVariables) {
                variablesPanel.scrollUp();
            } else if (showLog) {
                logPanel.scrollUp();
            } else if (state == 0) {
                textPanel.scrollUp();
            } else if (state == 1) {
                menu.moveUp();
            } else if (state == 2) {
                commandMenu.moveUp();
            } else if (state == 3) {
                inventory.moveUp();
            } else if (state == 4) {
                listMenu.moveUp();
            } else if (state == 5) {
                listMenu.moveUp();
            }
            repaint();
            return;

        case 18:

            // Page-up counterpart of key 16, with the same priority order.
            if (showVariables) {
                variablesPanel.pageUp();
            } else if (showLog) {
                logPanel.pageUp();
            } else if (state == 0) {
                textPanel.pageUp();
            } else if (state == 1) {
                menu.pageUp();
            } else if (state == 2) {
                commandMenu.pageUp();
            } else if (state == 3) {
                inventory.pageUp();
            } else if (state == 4) {
                listMenu.pageUp();
            } else if (state == 5) {
                listMenu.pageUp();
            }
            repaint();
            return;

        case 17:

            // Scrolls one step down, with the same priority order as key 16.
            if (showVariables) {
                variablesPanel.scrollDown();
            } else if (showLog) {
                logPanel.scrollDown();
            } else if (state == 0) {
                textPanel.scrollDown();
            } else if (state == 1) {
                menu.moveDown();
            } else if (state == 2) {
                commandMenu.moveDown();
            } else if (state == 3) {
                inventory.moveDown();
            } else if (state == 4) {
                listMenu.moveDown();
            } else if (state == 5) {
                listMenu.moveDown();
            }
            repaint();
            return;

        case 19:

            // Page-down counterpart of key 17.
            if (showVariables) {
                variablesPanel.pageDown();
            } else if (showLog) {
                logPanel.pageDown();
            } else if (state == 0) {
                textPanel.pageDown();
            } else if (state == 1) {
                menu.pageDown();
            } else if (state == 2) {
                commandMenu.pageDown();
            } else if (state == 3) {
                inventory.pageDown();
            } else if (state == 4) {
                listMenu.pageDown();
            } else if (state == 5) {
                listMenu.pageDown();
            }
            repaint();
            return;

        case 20: // fire

            // Fire acts like select except that from the scene it opens the command list (if any
            // buttons exist) and in the inventory it uses the highlighted item.
            if (state == 0) {
                if (commandMenu.getItemCount() > 0) {
                    state = 2;
                }
            } else if (state == 2) {
                runCommand(commandMenu.getSelectedIndex());
            } else if (state == 1) {
                handleMenuAction(menu.getSelectedIndex());
            } else if (state == 3) {
                inventory.useItem();
            } else if (state == 4) {
                handleListSelection(listMenu.getSelectedIndex());
            } else if (state == 5) {
                handleListSelection(listMenu.getSelectedIndex());
            }
            repaint();
            return;

        }
    }

    /**
     * Positions with no stored label do nothing.
     */
    private void runCommand(final int command) {
        // Looks up the label stored by addButton under the menu position; positions without a stored
        // label do nothing.
        final Object label = commandMap.get(String.valueOf(command));
        if (label != null) {
            resetToLabel(label.toString());
        }
    }

    /**
     * Empties the text, the command buttons and their map before startQuest, so any buttons added
     * afterwards are numbered again from position 0. The screen also returns to the scene.
     */
    private void resetToLabel(final String label) {
        textPanel.getBuffer().setLength(0);
        textPanel.refresh();
        commandMap.clear();
        commandMenu.clear();
        commandMenu.resetSelection(0);
        commandMenu.resetScroll();
        layoutCommandMenu();
        state = 0;
        interpreter.startQuest(label);
    }

    /**
     * The menu selection is reset to the top on every action, so the menu reopens at "Load state".
     */
    private void handleMenuAction(final int code) {
        menu.resetSelection(0);
        switch (code) {

        case 3: // potential locals
            state = 0;
            interpreter.printPotentialLocals();
            showLog = true;
            repaint();
            return;

        case 2: // view variables
            state = 0;
            showVariables = true;
            fillVariablesPanel();
            repaint();
            return;

        case 1: // reset
            // Clears the interpreter, the inventory and the screen, then restarts through
            // resetToLabel with a null label.
            state = 0;
            interpreter.reset();
            inventory.clearAll();
            resetToLabel(null);
            status.clear();
            repaint();
            return;

        case 5: // quest from file
            // These three hand control to the host's actions and leave the state unchanged.
            questFileAction.run();
            return;

        case 6: // redefine keys
            redefineKeysAction.run();
            return;

        case 7: // exit action
            exitAction.run();
            return;

        case 0: // load state
        case 4: // delete state
            // Both actions build the list from the "list" vector of the ".list" index; a missing
            // or empty index shows "No saves" and returns to the scene. The do-while(false) only
            // groups the steps.
            do {
                final PropertyMap mans = IniStore.load(".list");
                if (mans == null) {
                    status.showTimed(10000, MessageOverlay.withColor("No saves", 0xffff));
                    state = 0;
                    repaint();
                    return;
                }
                final Vector manualFiles = mans.getVector("list");
                if (manualFiles.size() == 0) {
                    status.showTimed(10000, MessageOverlay.withColor("No saves", 0xffff));
                    state = 0;
                    repaint();
                    return;
                }

                listMenu.clear();
                for (int i = 0; i < manualFiles.size(); i++) {
                    listMenu.addItem(manualFiles.elementAt(i).toString());
                }
                layoutListMenu();
                // Code 0 (load) opens state 4 and code 4 (delete) opens state 5.
                state = (code == 0 ? 4 : 5);
                repaint();
                return;
            } while (false);
        }
    }

    /**
     * An index with no item leaves the state unchanged; the selection is reset to the top either
     * way.
     */
    private void handleListSelection(final int index) {
        final String manualName = listMenu.getItem(index);
        listMenu.resetSelection(0);
        if (manualName == null) {
            return;
        }

        // Loading restores each part from the subtables saveRecord writes under the same keys; the
        // command map is replaced by the saved one. If the record holds a save label, the quest is
        // restarted there.
        if (state == 4) {
            state = 0;
            status.add("load_p", MessageOverlay.withColor("Loading", 0xffff));
            repaint();
            final PropertyMap props = IniStore.load(manualName);
            // A record that can't be read leaves the current game untouched and only reports the
            // error.
            if (props == null) {
                logPanel.getPrintStream().println("could not load record");
                status.remove("load_p");
                status.showTimed(10000, MessageOverlay.withColor("Error in loading", 0xffff));
                repaint();
                return;
            }

            interpreter.restore(props.subtable("interpretator"));
            textPanel.restoreState(props.subtable("text"));
            commandMenu.restoreState(props.subtable("menu"));
            commandMap = props.subtable("commands");
            inventory.restoreState(props.subtable("inventory"));
            status.clear();
            status.showTimed(10000, MessageOverlay.withColor("Loaded", 0xffff));

            if (props.containsKey("savelabel")) {
                final String savePoint = props.getString("savelabel");
                interpreter.startQuest(savePoint);
            } else {
                repaint();
            }
        } else if (state == 5) {
            // Deleting removes the name from the ".list" index, which is what the load and delete
            // lists are built from; the index is saved back whether or not the name was in it.
            state = 0;

            status.add("load_p", MessageOverlay.withColor("Deleting", 0xffff));
            repaint();
            boolean error = false;

            PropertyMap all;
            all = IniStore.load(".list");
            if (all == null) {
                all = new PropertyMap();
            }
            Vector manuals = all.getVector("list");
            if (manuals.contains(manualName)) {
                manuals.removeElement(manualName);
                all.clear();
                all.putVector("list", manuals);
            }
            if (!IniStore.save(".list", all)) {
                logPanel.getPrintStream().println("could not store list of records");
                error = true;
            }

            status.remove("load_p");
            if (error) {
                status.showTimed(10000, MessageOverlay.withColor("Error in deleting", 0xffff));
            } else {
                status.showTimed(100000, MessageOverlay.withColor("Deleted", 0xffff));
            }
            repaint();
        } else {
            throw new IllegalStateException();
        }
    }

    // console interface methods

    public final void clearText() {
        final StringBuffer buf = textPanel.getBuffer();
        buf.setLength(0);
        textPanel.refresh();
    }


    public final void print(String str) {
        final StringBuffer buf = textPanel.getBuffer();
        buf.append(str);
        textPanel.refresh();
    }

    public final void println(String str) {
        final StringBuffer buf = textPanel.getBuffer();
        buf.append(str).append("\n");
        textPanel.refresh();
    }

    /**
     * The new button's position is the count before adding it, so the map key matches its menu
     * index: with two buttons present the third gets key "2".
     */
    public final void addButton(String section, String text) {
        final int command = commandMenu.getItemCount();
        commandMap.put(String.valueOf(command), section);
        commandMenu.addItem(text);
    }

    /**
     * Adds to the count from a non-exact lookup and announces the change, e.g. "+3 gold".
     */
    public final void addItems(final String category, final int value) {
        final int current = inventory.getCount(category, false);
        inventory.setCount(category, current + value);
        status.showTimed(10000, MessageOverlay.withColor("+" + value + " " + category, 0xff00));
    }

    /**
     * Subtracts from the count from a non-exact lookup and announces the change, e.g. "-3 gold".
     */
    public final void removeItems(final String category, final int value) {
        final int current = inventory.getCount(category, false);
        inventory.setCount(category, current - value);
        status.showTimed(10000, MessageOverlay.withColor("-" + value + " " + category, 0xff0000));
    }

    /**
     * Sets the count to 0 rather than removing the entry.
     */
    public final void removeItem(final String category) {
        inventory.setCount(category, 0);
        status.showTimed(10000, MessageOverlay.withColor("no more " + category, 0xff0000));
    }

    public final void clearInventory() {
        inventory.clearAll();
        status.showTimed(10000, MessageOverlay.withColor("nothing more", 0xff0000));
    }


    public final int getItemCount(final String item, final boolean exact) {
        return inventory.getCount(item, exact);
    }

    public final boolean hasItem(final String item, final boolean exact) {
        return inventory.hasItem(item, exact);
    }

    public final void setItemCount(final String category, final int count) {
        inventory.setCount(category, count);
    }

    /**
     * Keeps the current background colour and changes only the text colour.
     */
    public final void setTextColor(final int color) {
        textPanel.setColors(textPanel.getBackgroundColor(), color);
    }

    /**
     * Keeps the current text colour and changes only the background.
     */
    public final void setBackgroundColor(int color) {
        textPanel.setColors(color, textPanel.getForegroundColor());
    }

    public final void requestInput() {
        layoutCommandMenu();
        repaint();
        // The input state is set before the action runs, so the string it returns is treated as the
        // value for the quest.
        inputState = INPUT_VALUE;
        inputAction.run();
    }

    public final PrintStream getStream() {
        return logPanel.getPrintStream();
    }

    /**
     * The "press key" message is shown, and keyPressed then sends the next key's name to the
     * interpreter.
     */
    public final void waitForKey() {
        status.showTimed(10000, MessageOverlay.withColor("press key", 0xaaaaaa));
        layoutCommandMenu();
        repaint();
        awaitingKey = true;
    }

    /**
     * The track is only announced; the log note triggers a repaint only when the log is on screen.
     */
    public final void playSound(final String track) {
        status.showTimed(10000, MessageOverlay.withColor("sound " + track + "!", 0xffff00));
        logPanel.getBuffer().append("sounds playing is not supported in this version of MobileQuest\n");
        logPanel.refresh();
        if (showLog) {
            repaint();
        }
    }

    /**
     * A null save label means the record stores no "savelabel" entry, so loading it does not
     * restart the quest.
     */
    public final void save() {
        saveAt(null);
    }

    /**
     * The label is kept in saveLabel for saveRecord, and the input state makes the host's answer
     * be taken as the save name.
     */
    public final void saveAt(final String savePoint) {
        layoutCommandMenu();
        status.add("save", MessageOverlay.withColor("Saving", 0xffff));
        repaint();
        saveLabel = savePoint;
        inputState = INPUT_SAVE_NAME;
        inputAction.run();
    }

    /**
     * Lays out the buttons the interpreter added and warns when there are none.
     */
    public final void finish() {
        layoutCommandMenu();
        if (commandMenu.getItemCount() == 0) {
            status.showTimed(10000, MessageOverlay.withColor("no commands!", 0x800000));
        }
        repaint();
    }

    /**
     * When the delay ends, PauseTask removes the "pause" message and passes runLevel to the
     * interpreter on the timer's thread.
     */
    public final void pause(final long interval, final int runLevel) {
        layoutCommandMenu();
        // When the delay ends the timer thread takes down the "Paused..." message and passes the
        // run level to the interpreter.
        timer.schedule(new PauseTask(this).setRunLevel(runLevel), interval);
        status.add("pause", MessageOverlay.withColor("Paused...", 0xffff));
        repaint();
    }

    public final void labelNotFound(final String label) {
        status.showTimed(10000, MessageOverlay.withColor("bad label: " + label, 0x800000));
        layoutCommandMenu();
    }

    protected final void showNotify() {
        setFullScreenMode(true);
    }

    /**
     * Package-level accessors used by helper classes such as PauseTask.
     */
    static QuestInterpreter2 getInterpreter(final QuestCanvas canvas) {
        return canvas.interpreter;
    }

    /**
     * The value argument is ignored; the state is always set to 0 and 0 is returned.
     */
    static int resetState(final QuestCanvas canvas, final int value) {
        canvas.state = 0;
        return 0;
    }

    /**
     * Writes one record with the subtables "interpretator", "text", "menu", "commands" and
     * "inventory" plus an optional "savelabel", the keys handleListSelection reads. One scratch
     * map is reused and cleared after each part is put. A path is added to the ".list" index only
     * if it isn't there yet, and a failure of either save is reported as one error.
     */
    static void saveRecord(final QuestCanvas root, final String fullPath) {
        final PropertyMap record = new PropertyMap();
        PropertyMap subRecord = new PropertyMap();

        root.interpreter.store(subRecord);
        record.putSubtable("interpretator", subRecord);
        subRecord.clear();

        root.textPanel.saveState(subRecord);
        record.putSubtable("text", subRecord);
        subRecord.clear();

        root.commandMenu.saveState(subRecord);
        record.putSubtable("menu", subRecord);
        subRecord.clear();

        record.putSubtable("commands", root.commandMap);

        root.inventory.saveState(subRecord);
        record.putSubtable("inventory", subRecord);
        subRecord.clear();

        if (root.saveLabel != null) {
            record.put("savelabel", root.saveLabel);
        }

        boolean error = false;

        if (!IniStore.save(fullPath, record)) {
            root.logPanel.getPrintStream().println("could not store record");
            error = true;
        }

        PropertyMap all;
        all = IniStore.load(".list");
        if (all == null) {
            all = new PropertyMap();
        }
        Vector files = all.getVector("list");
        if (!files.contains(fullPath)) {
            files.addElement(fullPath);
            all.clear();
            all.putVector("list", files);
        }
        if (!IniStore.save(".list", all)) {
            root.logPanel.getPrintStream().println("could not store list of records");
            error = true;
        }

        if (error) {
            root.status.showTimed(10000, MessageOverlay.withColor("Error in saving", 0xffff));
        } else {
            root.status.showTimed(100000, MessageOverlay.withColor("Saved", 0xffff));
        }
    }

    static MessageOverlay getStatus(final QuestCanvas canvas) {
        return canvas.status;
    }


    /**
     * Clears the interpreter, inventory, status and screen, then loads the quest on the calling
     * thread while the title and a compile animation are shown. A source starting with "file:" is
     * loaded as a file, one starting with "/" as a resource, and anything else throws
     * IllegalArgumentException after clearing the title flag.
     */
    public final void compileSource(final String source) {
        state = 0;
        interpreter.unload();
        inventory.clearAll();
        status.clear();
        textPanel.getBuffer().setLength(0);
        textPanel.refresh();
        commandMap.clear();
        commandMenu.clear();
        commandMenu.resetSelection(0);
        commandMenu.resetScroll();
        layoutCommandMenu();
        CompileAnimation anim1 = new CompileAnimation(this, status, "compile", MessageOverlay.withColor("- Compiling", 0xffff), 500);
        CompileAnimation anim2 = new CompileAnimation(this, status, "compile", MessageOverlay.withColor("\\ Compiling", 0xffff), 500);
        CompileAnimation anim3 = new CompileAnimation(this, status, "compile", MessageOverlay.withColor("| Compiling", 0xffff), 500);
        CompileAnimation anim4 = new CompileAnimation(this, status, "compile", MessageOverlay.withColor("/ Compiling", 0xffff), 500);
        // The four frames are linked in a ring, so the spinner cycles "-", "\", "|", "/" and
        // starts again.
        anim1.setNext(anim2);
        anim2.setNext(anim3);
        anim3.setNext(anim4);
        anim4.setNext(anim1);
        // The plain "Compiling" message is shown first under the key "compile"; the animation
        // frames use the same key, so the single remove below takes down whichever is current.
        status.showTimedWithCallback("compile", 2000, MessageOverlay.withColor("Compiling", 0xffff), anim1);
        compiling = true;
        repaint();
        if (source.startsWith("file:")) {
            interpreter.loadFile(source);
        } else if (source.startsWith("/")) {
            interpreter.loadResource(source);
        } else {
            compiling = false;
            throw new IllegalArgumentException();
        }
        status.remove("compile");
        compiling = false;
        // A successful load ends by restarting the screen and interpreter through resetToLabel
        // with a null label.
        resetToLabel(null);
    }

}
