/*
 * Builds and saves a 24-slot table that maps logical keys to device key codes, where zero marks a
 * slot with no key. loadLayout reads the table from a record store; if it cannot, it guesses
 * defaults from getKeyName and reports whether any slot is still zero. show then displays this
 * screen, and paint and keyPressed prompt for each zero slot in turn. Once the cursor passes the
 * last slot, keyPressed starts a thread whose run rewrites the store and calls the finish
 * callback. loadLayout must run before show, keyPressed, clearLayout or indexOfKey, since layout
 * is null until then.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * special key layout setup screen
 */
public final class KeyLayoutScreen extends Canvas implements Runnable {

    //|////////////////////////////////////////////////////////////////////////////////////////
    /** key names */
    private static String[] KEY_NAMES;

    /** layout setup data */
    private int[] layout;

    /** current key number for reconfigure */
    private int cursor;

    /** layout maker, to breaking text into lines */
    private LineBreaker textLayout;

    /** display */
    private Display display;

    /** finish runnable */
    private Runnable onFinish;

    /** renderer */
    private TextRenderer renderer;

    /** title, version and author shown on screen */
    private String title, version, author;

    //|////////////////////////////////////////////////////////////////////////////////////////
    /** singlelton */
    private static KeyLayoutScreen inst;


    /**
     * key names in layout order
     */
    static {
        // Array order matches the slot indexes: 0–9 digits, 10 star, 11 pound, 12/13 soft keys, 14
        // call, 15 on/off, 16–20 navigation, 21/22 volume, 23 correct; paint indexes it by cursor,
        // so its length must cover all 24 slots.
        KEY_NAMES = new String[] {"0 digit", "1 digit", "2 digit", "3 digit", "4 digit", "5 digit", "6 digit", "7 digit", "8 digit", "9 digit", "star", "pound",
                "left soft", "right soft", "call", "on/off", "up", "down", "left", "right", "center",
                "volume up", "volume down", "correct"};
    }

    /**
     * Constructs a new key layout screen.
     */
    public KeyLayoutScreen(Display display) {

        // set display
        this.display = display;

        // full screen mode unless device is MIDP-1
        if (System.getProperty("microedition.profiles").indexOf("MIDP-1") < 0) {
            // setFullScreenMode exists only from MIDP-2, so it is called only when the profiles
            // property does not contain "MIDP-1".
            setFullScreenMode(true);
        }

        textLayout = new LineBreaker();

        // and set text layout
        renderer = new SystemFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    /**
     * read custom keyboard layout; returns false if layout has been read from record store,
     * otherwise sets defaults and returns true if some keys are still unassigned
     */
    public final boolean loadLayout() {
        // record-store
        RecordStore store = null;

        // input stream
        DataInputStream in;

        // local layout and isdefault flag
        int[] rlayout = new int[24];
        // rlayout starts all zero, so any slot that is not read or detected stays unassigned.
        boolean rdefault;

        try {
            // open or create
            store = RecordStore.openRecordStore("MobileQuest_keyboard_layout", true);

            // record count
            int cntRecords = store.getNumRecords();

            // read first empty record
            if (cntRecords > 0) {
                // The record holds an int count followed by that many ints, as run writes it; a
                // count above 24 is capped and the extra values are left unread, while a count of
                // 20 leaves slots 20–23 at zero.
                int length;
                in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                if ((length = in.readInt()) > rlayout.length) {
                    length = rlayout.length;
                }
                for (int cnt = 0; cnt < length; cnt++) {
                    rlayout[cnt] = in.readInt();
                }
                in.close();
                // A layout read from the store is used as stored, and no defaults are filled in.
                rdefault = false;
            } else {
                rdefault = true;
            }
        } catch (RecordStoreException e) {
            System.out.println("warning! exception when reading keyboard layout : " + e);
            // Any store or stream failure falls back to detected defaults.
            rdefault = true;
        } catch (IOException e) {
            System.out.println("warning! an i/o exception in reading layout process");
            rdefault = true;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                    // do nothing
                }
            }
        }

        // assign detected layout
        layout = rlayout;

        // and setup defaults
        if (rdefault) {
            // The result now tells whether detection left some slot at zero.
            rdefault = setDefaultLayout(rlayout);
        }

        // return default state
        return rdefault;
    }

    /**
     * set default layout
     */
    private boolean setDefaultLayout(int[] m) {

        // numeric keys are set to their character codes
        m[0] = '0';
        m[1] = '1';
        m[2] = '2';
        m[3] = '3';
        m[4] = '4';
        m[5] = '5';
        m[6] = '6';
        m[7] = '7';
        m[8] = '8';
        m[9] = '9';
        // Digit, star and pound slots get their character codes directly rather than detected
        // codes.
        m[10] = '*';
        m[11] = '#';

        // detect another keys 
        for (int key = -128; key < 128; key++) {
            // getKeyName throws IllegalArgumentException for codes that are not keys; the empty
            // catch skips those codes.
            try {
                String name = getKeyName(key);
                if (name == null) {
                    continue;
                }
                // Names are lowered and trimmed for substring tests. Each group below ends with
                // continue, so a name goes to the first group it matches, and a later code that
                // matches the same slot overwrites an earlier one.
                name = name.toLowerCase().trim();
                if ((name == null) || (name.length() == 0)) {
                    continue;
                }

                // Volume group: "volume up" contains "vol" and "up", so it goes to slot 21; a name
                // with "vol" but neither direction matches nothing and is skipped.
                if ((name.indexOf("vol") >= 0) || (name.indexOf("vup") >= 0) || (name.indexOf("vdown") >= 0)
                        || ((name.indexOf("vol") >= 0) && (name.indexOf("-") >= 0)) || (name.indexOf("+") >= 0)) {
                    if ((name.indexOf("up") >= 0) || (name.indexOf("+") >= 0)) {
                        m[21] = key;
                    } else if ((name.indexOf("down") >= 0) || (name.indexOf("-") >= 0)) {
                        m[22] = key;
                    }
                    continue;
                }

                // "soft3" and "soft4" are left to the call and on/off checks below.
                if (name.indexOf("soft") >= 0 && name.indexOf("soft3") < 0 && name.indexOf("soft4") < 0) {
                    // "right soft" has no "soft1", "lsoft" or "left", but it has "right", so it
                    // goes to slot 13.
                    if ((name.indexOf("soft1") >= 0) || (name.indexOf("lsoft") >= 0) || (name.indexOf("left") >= 0)) {
                        m[12] = key;
                    } else if ((name.indexOf("soft2") >= 0) || (name.indexOf("rsoft") >= 0) || (name.indexOf("right") >= 0)) {
                        m[13] = key;
                    }
                    continue;
                }

                // "send" also contains "end"; this check runs first, so such a name goes to call
                // (14), not on/off.
                if ((name.indexOf("green") >= 0) || (name.indexOf("call") >= 0) || (name.indexOf("start") >= 0)
                        || (name.indexOf("send") >= 0) || (name.indexOf("soft3") >= 0)) {
                    m[14] = key;
                    continue;
                }

                // "on" matches any name that contains it; for example, a name such as "button"
                // that reaches this test goes to slot 15.
                if ((name.indexOf("red") >= 0) || (name.indexOf("off") >= 0) || (name.indexOf("end") >= 0)
                        || (name.indexOf("on") >= 0) || (name.indexOf("soft4") >= 0)) {
                    m[15] = key;
                    continue;
                }

                // Names with "navi" or "arrow" are sorted by direction here; plain direction words
                // are handled by the checks that follow.
                if ((name.indexOf("navi") >= 0) || (name.indexOf("arrow") >= 0)) {
                    if ((name.indexOf("up") >= 0)) {
                        m[16] = key;
                    } else if ((name.indexOf("down") >= 0)) {
                        m[17] = key;
                    } else if ((name.indexOf("left") >= 0)) {
                        m[18] = key;
                    } else if ((name.indexOf("right") >= 0)) {
                        m[19] = key;
                    } else if ((name.indexOf("center") >= 0)) {
                        m[20] = key;
                    }
                    continue;
                }

                if ((name.indexOf("up") >= 0)) {
                    m[16] = key;
                    continue;
                }

                if ((name.indexOf("down") >= 0)) {
                    m[17] = key;
                    continue;
                }

                if ((name.indexOf("left") >= 0)) {
                    m[18] = key;
                    continue;
                }

                if ((name.indexOf("right") >= 0)) {
                    m[19] = key;
                    continue;
                }

                if ((name.indexOf("center") >= 0) || (name.indexOf("select") >= 0) || (name.indexOf("ok") >= 0) || (name.indexOf("fire") >= 0)) {
                    m[20] = key;
                    continue;
                }

                // Slot 23 takes clear or erase keys, and "backspace" matches through "back" plus
                // "space".
                if ((name.indexOf("clear") >= 0) || (name.indexOf("erase") >= 0) || (name.indexOf("delete") >= 0) || (name.indexOf("<") >= 0) || ((name.indexOf("back") >= 0) && (name.indexOf("space") >= 0))) {
                    m[23] = key;
                    continue;
                }
            } catch (Exception e) {
            }
        }

        // detect end to unassigned key
        for (int cnt = 0; cnt < m.length; cnt++) {
            // Returns true at the first zero slot; a key whose real code is 0 would also count as
            // unassigned.
            if (m[cnt] == 0) {
                return true;
            }
        }

        // return not default state
        return false;
    }

    /**
     * clear layout
     */
    public final void clearLayout() {
        // With every slot zero, the next show prompts for all 24 keys, because keyPressed skips
        // only nonzero slots.
        for (int cnt = 0; cnt < layout.length; cnt++) {
            layout[cnt] = 0;
        }
    }

    /**
     * show
     */
    public final void show(Runnable onFinish, String title, String version, String author) {
        this.onFinish = onFinish;
        this.title = title;
        this.version = version;
        this.author = author;

        // cursor -1 shows the intro page; the first key press only moves to the first unassigned
        // slot.
        cursor = -1;
        display.setCurrent(this);
    }

    /**
     * paints this component
     */
    public final void paint(Graphics g) {
        // construct text
        String txt;
        if (cursor < 0) {
            txt = "-- " + title + " --\nv" + version + " by " + author + "\n\nСейчас вам нужно переназначить кнопки. Пожалуйста, не ошибитесь!\n\n\nНажмите любую клавишу...";
        } else {
            txt = "-- " + title + " --\nv" + version + " by " + author + "\n\nНажмите клавишу \"" + KEY_NAMES[cursor];
            // Slots from 12 on are optional, so the prompt offers the pound key as a way to skip
            // them.
            if (cursor >= 12) {
                txt += "\"\n\n...или клавишу \"" + KEY_NAMES[11] + "\", если у вас такой кнопки нет";
            } else {
                txt += "\"...";
            }
        }

        // breakLines returns pairs of ints giving each line's span in txt, and the loop below
        // reads them two at a time.
        int[] lines = textLayout.breakLines(renderer, txt, getWidth());

        // fill by default
        g.setColor(0xFF000000);
        // setColor ignores the high byte, so this fills the screen with black.
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);

        // draw centered lines
        for (int cnt = 0; cnt < lines.length; cnt += 2) {
            int width = renderer.measureWidth(txt, lines[cnt], lines[cnt + 1]);
            // The line is centered horizontally; cnt >> 1 turns the pair index into a line number,
            // which is multiplied by the font height.
            renderer.drawString(g, txt, lines[cnt], lines[cnt + 1], (getWidth() - width) / 2, renderer.getHeight() * (cnt >> 1));
        }

    }

    /**
     * key pressed
     */
    public final void keyPressed(int keyCode) {
        // Every slot is assigned and the layout is being saved: a further key has no slot.
        if (cursor >= layout.length) {
            return;
        }
        // A press on the intro page records nothing; it only starts the prompts.
        if (cursor < 0) {
            cursor = 0;
        } else {
            if (cursor >= 12) {
                // In an optional slot, pressing the same code as pound (slot 11) stores 0xA0, the
                // same value indexOfKey returns for an unknown code.
                layout[cursor++] = keyCode == layout[11] ? 0xA0 : keyCode;
            } else {
                layout[cursor++] = keyCode;
            }

        }
        // Skips slots that already hold a code, so only zero slots are prompted; for example,
        // after default detection, often only unrecognized keys are asked.
        while (cursor < layout.length && layout[cursor] != 0) {
            cursor++;
        }


        if (cursor < layout.length) {
            repaint();
        } else {
            // The record store is written on a separate thread, outside the key event callback.
            Thread thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * run this layout screen - just save into inner record-store current layout setup
     */
    public final void run() {

        //remove old record
        try {
            // The whole store is deleted first, so the new record becomes record 1, the one
            // loadLayout reads; a failure here, such as no store yet, is ignored.
            RecordStore.deleteRecordStore("MobileQuest_keyboard_layout");
        } catch (RecordStoreException e) {
        }

        // working place
        RecordStore store = null;

        // output-stream
        DataOutputStream out;

        try {
            // open or create
            store = RecordStore.openRecordStore("MobileQuest_keyboard_layout", true);

            // writer
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            out = new DataOutputStream(buffer);

            // write data
            out.writeInt(layout.length);
            for (int cnt = 0; cnt < layout.length; cnt++) {
                // Writes the same format that loadLayout reads: the count, then one int per slot.
                out.writeInt(layout[cnt]);
            }
            byte[] data = buffer.toByteArray();

            // and store
            store.addRecord(data, 0, data.length);
        } catch (RecordStoreException e) {
            System.out.println("warning! exception in saving keyboard layout");
        } catch (IOException e) {
            System.out.println("warning! an i/o exception in saving keyboard layout");
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                    // do nothing
                }
            }
        }

        // finish this layout screen
        if (onFinish != null) {
            // The callback runs even when saving failed, so the screen always hands back control.
            onFinish.run();
        }

    }

    /**
     * find index
     */
    public final int indexOfKey(int code) {
        // find and return
        for (int cnt = 0; cnt < layout.length; cnt++) {
            // Returns the first slot holding the code; a code that matches no slot returns 0xA0.
            if (layout[cnt] == code) {
                return cnt;
            }
        }

        // not detect 
        return 0xA0;
    }

    /**
     * set instance
     */
    public static void setInstance(KeyLayoutScreen inst) {
        KeyLayoutScreen.inst = inst;
    }

    /**
     * get instance
     */
    public static KeyLayoutScreen getInstance() {
        // Returns null until setInstance has been called.
        return inst;
    }
}
