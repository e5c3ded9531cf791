package unnamed;

import java.io.PrintStream;

/**
 * The quest player: shows what the quest prints and keeps its buttons and inventory; getStream
 * takes the log.
 */
public interface Console {
  void clearText();

  void print(String text);

  void println(String text);

  void addButton(String label, String caption);

  void addItems(String item, int count);

  void removeItems(String item, int count);

  void removeItem(String item);

  void clearInventory();

  /**
   * With exact, only an item listed under exactly this name counts.
   */
  int getItemCount(String item, boolean exact);

  /**
   * With exact, only an item listed under exactly this name counts.
   */
  boolean hasItem(String item, boolean exact);

  void setItemCount(String item, int count);

  void setTextColor(int color);

  void setBackgroundColor(int color);

  void requestInput();

  PrintStream getStream();

  void waitForKey();

  void playSound(String track);

  void save();

  void saveAt(String label);

  void finish();

  /**
   * runLevel is handed back to the interpreter when the pause ends.
   */
  void pause(long interval, int runLevel);

  void labelNotFound(String label);
}
