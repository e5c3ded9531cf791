package unnamed;

import java.io.PrintStream;

/**
 * Receives the program's log output.
 */
public interface Console {
  void open();

  void log(String message);

  void warn(String message);

  void logPair(String message, String key);

  void logInt(String message, int value);

  void warnInt(String message, int value);

  void error(String message);

  void flush();

  /**
   * The meaning of the returned count depends on the implementation.
   */
  int countMatches(String message, boolean flag);

  /**
   * def is the value returned when the flag is not set.
   */
  boolean hasFlag(String flag, boolean def);

  void errorInt(String message, int value);

  void setLevel(int level);

  void setLimit(int limit);

  void close();

  PrintStream getStream();

  void discard();

  void mark(String message);

  void dump();

  void dumpTo(String filename);

  void reset();

  /**
   * divisor scales value before it is shown.
   */
  void logTimed(long value, int divisor);

  void tag(String tag);
}
