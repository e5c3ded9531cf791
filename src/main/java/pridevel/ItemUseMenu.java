package pridevel;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.PropertyMap;
import unnamed.ScrollList;
import unnamed.StringUtil;
import unnamed.TextRenderer;

/**
 * ItemUseMenu is an inventory list that shows item counts. When an item is
 * used and it has several uses, a second list with those uses is shown on top.
 */
public final class ItemUseMenu extends ScrollList {
    /**
     * Create an ItemUseMenu
     */
    public ItemUseMenu() {
        // Create the menu that displays use targets
        menu = new ScrollList();
    }

    /**
     * Set the UI colors
     */
    public final ScrollList setColors(
            int backgroundColor,
            int textColor,
            int highlightColor,
            int highlightText) {
        super.setColors(backgroundColor, textColor, highlightColor, highlightText);
        // Each setter also forwards to menu, so the overlay matches the list.
        menu.setColors(backgroundColor, textColor, highlightColor, highlightText);
        return this;
    }

    /**
     * Set the scroll bar
     */
    public final ScrollList setScrollBar(int width, int bg, int fg) {
        super.setScrollBar(width, bg, fg);
        menu.setScrollBar(width, bg, fg);
        return this;
    }

    /**
     * Set the text renderer
     */
    public final ScrollList setFont(TextRenderer renderer) {
        super.setFont(renderer);
        menu.setFont(renderer);
        return this;
    }

    /**
     * Save state information in the property map
     */
    public final void saveState(PropertyMap map) {
        super.saveState(map);
        // restoreState must read back these same names, "items" and "table".
        map.putVector("items", itemNames);
        map.putSubtable("table", counts);
    }

    /**
     * Restore state information from the property map
     */
    public final void restoreState(PropertyMap map) {
        super.restoreState(map);
        itemNames = map.getVector("items");
        counts = map.subtable("table");
    }

    /**
     * Set the store representing the game state that will be used to search for
     * relevant uses of items.
     */
    public final ItemUseMenu setStore(StoreAccess store) {
        this.store = store;
        return this;
    }

    /**
     * Render the ScrollList state to a graphics context
     */
    public final void paint(Graphics g) {
        // Update the list of items with their counts
        clear();
        // Rows are rebuilt from itemNames and counts on every paint. Items with a count of zero or
        // less are hidden but stay listed.
        for (int i = 0; i < itemNames.size(); i++) {
            // Throws if a listed item has no count entry or a non-numeric count.
            int count = Integer.parseInt(
                    counts.get(StringUtil.toKey(itemNames.elementAt(i).toString())).toString());
            if (count > 0) {
                // The label is "count name", for example "3 Rope". useItem strips the text up to
                // the first space.
                addItem(count + " " + itemNames.elementAt(i).toString());
            }
        }

        // Paint the normal list controls
        super.paint(g);

        // Paint the use menu on top, if enabled
        if (inUseMode) {
            // Get the dimensions of the regular scroll box
            int sw = getAreaWidth();
            int sh = getAreaHeight();

            // Fit the menu against the right side of the screen
            int width = Math.min(sw / 2, menu.getPreferredWidth());
            // The overlay is capped at half the list area, so a 240-wide area with a preferred
            // width of 150 gives 120.
            int height = Math.min(sh / 2, menu.getContentHeight());
            int mx = sw - width;
            int my = getItemY(getSelectedIndex()) - getScrollOffset();

            // If there's not enough room, we need to try to draw upward
            if (my + height > getAreaHeight()) {
                // Flips the overlay upward so its last row is the selected row. With my 200 and
                // height 80 it becomes 121.
                my += 1 - height;
            }

            // Set the area again and paint
            menu.setBounds(mx, my, width, height);
            menu.paint(g);
        }
    }

    /**
     * Remove all items and their counts.
     */
    public final void clearAll() {
        // Clear the item list
        itemNames.removeAllElements();
        // Clears only the data. The shown rows change on the next paint.
        counts.clear();
    }

    /**
     * Get how many of the given item are stored. When exact is true, only
     * items on the list are counted.
     */
    public final int getCount(String which, boolean exact) {
        // Only look up names that are on the list
        if (exact) {
            // Here which must equal a listed name exactly. The false branch looks up the converted
            // key only.
            for (int i = 0; i < itemNames.size(); i++) {
                if (itemNames.elementAt(i).equals(which)) {
                    Object result;
                    if ((result = counts.get(
                            StringUtil.toKey(itemNames.elementAt(i).toString()))) == null) {
                        return 0;
                    }
                    return Integer.parseInt(result.toString());
                }
            }
            return 0;
        }

        // Plain name search
        Object result;
        // A missing entry counts as 0.
        if ((result = counts.get(StringUtil.toKey(which))) == null) {
            return 0;
        }
        return Integer.parseInt(result.toString());
    }

    /**
     * Indicate whether the item is on the list (exact true) or in the count
     * table (exact false)
     */
    public final boolean hasItem(String which, boolean exact) {
        if (exact) {
            // The list compares raw names while the table uses StringUtil.toKey, so the two
            // answers can differ.
            return itemNames.contains(which);
        }
        return counts.containsKey(StringUtil.toKey(which));
    }

    /**
     * Set the entire count for the item. If the item does not yet exist, it is
     * added to the item list. The selection is reset to 0.
     */
    public final void setCount(String which, int count) {
        // Check whether the item is present in the vector
        int index;
        // A known name keeps its list position. Counts are stored as strings to match the parseInt
        // reads.
        if ((index = itemNames.indexOf(which)) < 0) {
            // Append if needed
            itemNames.addElement(which);
        } else {
            // Set the given index for that item
            itemNames.setElementAt(which, index);
        }

        // Set the count now in the table
        counts.put(StringUtil.toKey(which), String.valueOf(count));

        // Reset the selection to 0
        resetSelection(0);
    }

    /**
     * Begin the item use process if there is an item selected. Subsequent calls
     * will select a target for that item and apply the use.
     */
    public final void useItem() {
        // Check how to handle this item
        if (inUseMode) {
            // See what target is chosen
            int selected = menu.getSelectedIndex();
            // With no selection, use mode stays open.
            if (selected >= 0) {
                // Perform the use
                store.startAt(useOptions.elementAt(selected).toString());
                resetUse();
            }
            return;
        }

        // Get the index we are selecting in the list and store its name
        String used = getItem(getSelectedIndex());
        // Turns "3 Rope" into "Rope". With no space, indexOf returns -1 and the whole label is
        // kept.
        used = used.substring(used.indexOf(' ') + 1);
        used = StringUtil.toKey(used);

        // Search for matches
        Vector found = new Vector();
        String fullMatch = null;
        // Example: for "x:Use_Rope_Hook" and "Rope", start is 2 and "Rope" sits at 6. The length
        // is 15, not 10, and char 10 is '_', so this is a partial match. Without a colon, start is
        // 0.
        String[] options = store.findLabels("Use_");
        for (int i = 0; i < options.length; i++) {
            // After the value prefix, skip the "Use_" prefix and make sure the
            // key matches the item and the end is the key name or an underscore
            String pair = options[i];
            int start = pair.indexOf(':') + 1;
            // The length test comes before charAt, so charAt never reads past the end.
            if (pair.startsWith(used, start + 4)
                    && (pair.length() == used.length() + 4 + start
                            || pair.charAt(4 + used.length() + start) == '_')) {
                // There is a key with the appropriate name. This may be a full
                // game message, or it may just prompt for a use.
                if (pair.length() == used.length() + 4 + start) {
                    // If several keys fully match, the last one found wins.
                    fullMatch = pair;
                }
                found.addElement(pair);
            }
        }

        // The reference compare holds because fullMatch is the same object stored in found. A lone
        // full match is applied without a menu.
        if (found.size() == 1 && found.elementAt(0) == fullMatch) {
            // If there is only one option, directly use it
            store.startAt(fullMatch);
            return;
        }
        // A lone partial match still opens the menu. If nothing was found, use mode stays off.
        if (found.size() > 0) {
            // Place the full match option at index zero, if any
            if (fullMatch != null) {
                found.removeElement(fullMatch);
                found.insertElementAt(fullMatch, 0);
            }

            // At least one result was found
            useOptions = found;

            // Build the menu
            menu.clear();
            for (int i = 0; i < found.size(); i++) {
                // Rather than displaying the full key, skip the value prefix,
                // the "Use_" prefix and the item name
                String name = found.elementAt(i).toString();
                // The identity compare picks out the full match moved to index 0.
                if (name == fullMatch) {
                    menu.addItem("** Use item **");
                } else {
                    int value = name.indexOf(':') + 1;
                    // Skips the "Use_", the name and the underscore, so the earlier example shows
                    // "Hook".
                    menu.addItem(found.elementAt(i).toString().substring(
                            4 + used.length() + 1 + value));
                }
            }

            // Enable use mode
            inUseMode = true;
        }
    }

    /**
     * Disable item use mode. Returns true if it was enabled.
     */
    public final boolean cancelUse() {
        if (inUseMode) {
            resetUse();
            return true;
        }
        return false;
    }

    /**
     * Turn off in use mode
     */
    private void resetUse() {
        // Handle the state changes
        inUseMode = false;
        useOptions = null;
    }

    /**
     * Select the previous usable option
     */
    public final void moveUp() {
        if (inUseMode) {
            // In use mode the keys move the overlay while the list underneath stays put.
            menu.moveUp();
            return;
        }
        super.moveUp();
    }

    /**
     * Select the next usable option
     */
    public final void moveDown() {
        if (inUseMode) {
            menu.moveDown();
            return;
        }
        super.moveDown();
    }

    /**
     * Select the previous page of usable options
     */
    public final void pageUp() {
        if (inUseMode) {
            menu.pageUp();
            return;
        }
        super.pageUp();
    }

    /**
     * Select the next page of usable options
     */
    public final void pageDown() {
        if (inUseMode) {
            menu.pageDown();
            return;
        }
        super.pageDown();
    }

    /**
     * Item names in the order they were added.
     */
    private Vector itemNames = new Vector();

    /**
     * This table stores the number of each item in the quest, keyed by the
     * item name.
     */
    private Hashtable counts = new Hashtable();

    private boolean dirty = false;

    /**
     * This menu is shown when an item is selected, so the target can be
     * determined
     */
    private ScrollList menu;

    /**
     * This is used to look up item uses
     */
    private StoreAccess store;

    /**
     * This vector contains the "Use_" keys shown as options in the use menu.
     */
    private Vector useOptions;

    /**
     * inUseMode is true when the player is selecting a use for an item.
     */
    private boolean inUseMode = false;
}
