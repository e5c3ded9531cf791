package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;

/**
 * this class represent interface between engine and player. it contain all code that respond 
 * to run quest from file, arrange interpretator\compilator,etc and some helper methodes
 */

public final class QuestInterpreter2 implements Runnable   { 

   /** current connected player with engine */
   private Console player; 

   /**
    * internal state of interpretator:
    *  0 - no quest, not ready to play
    *  1 - quest loaded, ready to start
    *  2 - quest in process
    *  3 - invoking finished
    */
   private int state = 0; 

   /** script compiler */
   private ScriptCompiler compiler = new ScriptCompiler(); 

   /** engine itself */
   private QuestInterpreter engine = new QuestInterpreter();

   /** output stream */
   private PrintStream log;                        

   /**
    * constructs a new QuestInterpreter2 object.
    */
   public QuestInterpreter2() {
      // The compiler writes compiled script into this engine, so the link must exist before any
      // load call.
      compiler.setEmitter(engine);
   }

   /**
    * loads script from specified file
    */
   public final boolean loadFile(String path) {
      long currentTime = System.currentTimeMillis();
      // A previous quest is dropped first, so labels from two quests never mix in one engine.
      if (isLoaded()) unload();


      // detach filename and folder
      String filename = path, folder;
      int index;
      // A path without '/' gets an empty folder; every include is then opened by its bare name.
      if ((index = filename.lastIndexOf('/')) < 0) folder = "";
      else {
         folder = filename.substring(0,index+1);
         filename = filename.substring(index+1);
      }

      // create include list
      boolean fail = false;
      compiler.clearIncludes();
      // The root file is include number 0; the loop below walks this list as it grows.
      compiler.addInclude(filename);
      Vector includes = compiler.getIncludes();

      // load files step-by-step and fetch includes
      for(int step = 0; step < includes.size(); step++) {
         // open file
         InputStream stream = null;
         InputConnection con = null;
         String fname = includes.elementAt(step).toString();
         // Includes are resolved against the folder of the root file, never of the including file.
         String fullpath = folder + fname;

         // detect file mode
         boolean qs1 = false;
         // Only the .qs1 extension, in either case, marks a file as coded; anything else compiles
         // in the other mode.
         if (fname.endsWith(".qs1") || fname.endsWith(".QS1")) {
            qs1 = true;
         }


         try {
            con = (InputConnection)Connector.open(fullpath);
            stream = con.openInputStream();

            // load directive 
            fail = fail | !compiler.compile(stream, fname, qs1);

            // stop loading on compile failure
            if (fail) break;

         } catch (IOException ignored) {
            // An unreadable file is only logged: fail stays false, so loading continues with the
            // next include and may still end in state 1.
            log.println("ERROR! error in loading file: " +fname+ "; file has been not loaded or loaded partialy");
         } finally {
            if (stream != null) try {stream.close();} catch (IOException ignored) {}
            if (con != null) try {con.close();} catch (IOException ignored) {}
         }

         // update includes if any includes added
         Vector newIncludes = compiler.getIncludes();
         // Only entries past the current size are copied, so includes already listed are not added
         // twice; the loop bound grows with them.
         if (newIncludes.size() > includes.size()) {
            // get new includes and add to current collection
            for(int i = includes.size(); i < newIncludes.size(); i++) includes.addElement(newIncludes.elementAt(i));
         }


      }

      // check
      if (!fail) state = 1;
      else log.println("quest loaded partialy, interpretator has been reseted");

      // write some information
      long elapsed = System.currentTimeMillis() - currentTime;
      // Elapsed time covers unloading, reading and compiling together.
      log.println("compiled by " + elapsed + " ms");

      return !fail;
   }

   /**
    * same action as above but reading from application resources
    */
   public final boolean loadResource(String path) {
      long currentTime = System.currentTimeMillis();
      // Unlike loadFile, a loaded quest is not unloaded here; the caller must call unload first.
      if (isLoaded()) throw new IllegalStateException("quest already loaded");

      // fixup filename
      if (!path.startsWith("/")) path = new StringBuffer(path.length()+1).append('/').append(path).toString();

      // some another variables
      boolean fail = false, qs1 = false;

      // detect file mode
      if (path.endsWith(".qs1") || path.endsWith(".QS1")) {
         // The mode is taken from the root path once and applied to every include, unlike loadFile
         // which checks each file.
         qs1 = true;
      }

      // detach filename and folder
      String filename = path, folder;
      int index;
      // The path always starts with '/' at this point, so index is at least 0 and folder is at
      // least "/".
      if ((index = filename.lastIndexOf('/')) < 0) folder = "";
      else {
         folder = filename.substring(0,index+1);
         filename = filename.substring(index+1);
      }

      // create include list
      compiler.clearIncludes();
      compiler.addInclude(filename);
      Vector includes = compiler.getIncludes();

      // load files step-by-step and fetch includes
      for(int step = 0; step < includes.size(); step++) {
         // open file
         InputStream stream = null;
         String fname = includes.elementAt(step).toString();
         String fullpath = folder + fname;

         try {
            // A missing resource gives a null stream; whatever compile then throws is caught below
            // and only logged.
            stream = this.getClass().getResourceAsStream(fullpath);

            // load directive 
            fail = fail | !compiler.compile(stream, fname, qs1);

            // stop loading on compile failure
            if (fail) break;

         } catch (Exception ignored) {
            log.println("ERROR! error in loading file: " +fname+ "; file has been not loaded or loaded partialy");
         } finally {
            if (stream != null) try {stream.close();} catch (IOException ignored) {}
         }

         // update includes if any includes added
         Vector newIncludes = compiler.getIncludes();
         if (newIncludes.size() > includes.size()) {
            // get new includes and add to current collection
            for(int i = includes.size(); i < newIncludes.size(); i++) includes.addElement(newIncludes.elementAt(i));
         }


      }

      // check
      if (!fail) state = 1;
      else log.println("quest loaded partialy, interpretator has been reseted");

      // write some information
      long elapsed = System.currentTimeMillis() - currentTime;
      log.println("compiled by " + elapsed + " ms");

      return !fail;
   }

   /**
    * check state of interpretator
    */
   private boolean isLoaded() {
      // Any nonzero state counts as loaded, including playing and finished.
      if (state != 0) return true;
      return false;
   }

   /**
    * return array represents all label with specified prefix
    */
   public final String[] findLabels(String prefix) {
      if (!isLoaded()) throw new IllegalStateException("quest is not loaded");

      return engine.findLabelsWithPrefix(prefix);
   }

   /**
    * returns the variables whose names start with the specified prefix
    */
   public final String dumpVariables(String prefix) {
      if (!isLoaded()) throw new IllegalStateException("quest is not loaded");

      return engine.dumpLocals(prefix);

   }

   /**
    * stores engine variables into the specified map
    */
   public final void store(PropertyMap l) {      
      if (!isLoaded()) throw new IllegalStateException("quest is not loaded");

      engine.saveState(l);

   }

   /**
    * sets variables to engine from the specified map
    */
   public final void restore(PropertyMap l) {      
      if (!isLoaded()) throw new IllegalStateException("quest is not loaded");

      engine.loadState(l);
   }

   /**
    * sets the player and takes its output stream for logging
    */
   public final void setConsole(Console player) {
      // Logging output is rebound here, so it is refused while the run thread may be writing to
      // it.
      if (isPlaying()) throw new IllegalStateException("could not change quest player during quest active playing");
      this.player = player;

      engine.setPlayer(player);
      // Loading methods log through this stream, so setConsole must run before any load or they
      // fail on a null log.
      log = player.getStream();
      if (log == null) {
         log = System.out;
      }
      compiler.setOutput(log);
      engine.setOutput(log);
   }

   /**
    * starts quest from the beginning or from specified label
    * 
    * @param startLabel label from which need start quest or null
    */
   public final void startQuest(String startLabel) { 
      if (!isLoaded()) throw new IllegalStateException("quest is not loaded");
      if (isPlaying()) throw new IllegalStateException("quest already started");
      if (player == null) throw new IllegalStateException("interpretator haven't link to quest player");

      // A null label restarts from the beginning; otherwise play starts at the named label.
      if (startLabel == null) engine.rewind();     
      else engine.gotoLabel(startLabel);        

      startThread();
   }

   /**
    * just starting thread
    */
   public final void startThread() {
      if (!isLoaded()) throw new IllegalStateException("quest is not loaded");

      // Each call starts a new thread; run itself stops any invocation already in progress before
      // starting.
      Thread t = new Thread(this);
      t.start();
   }

   /**
    * select specified run-level
    */
   public final void choose(int level) {
      if (!isLoaded()) throw new IllegalStateException("quest is not loaded");

      // A thread is started only when the engine accepts the level; otherwise the call does
      // nothing.
      if (engine.isRunLevel(level)) startThread();

   }

   /**
    * show current top potential locals
    */
   public final void printPotentialLocals() {
      if (!isLoaded()) throw new IllegalStateException("quest is not loaded");

      engine.printPotentialLocals();
   }

   /**
    * quest active play process - startQuest in separare instance of thread
    */
   public final void run() {
      if (!isLoaded()) throw new IllegalStateException("quest is not loaded");

      synchronized(this) {
         // A running invocation is asked to stop, then this thread waits for its notify at the end
         // of run; woken, it checks again, as another thread may have started meanwhile.
         while (state == 2) {   
            try {
               engine.stop();
               wait();            
            } catch (InterruptedException e) {
               log.println("WARNING!!! waiting for finishing invoking is interrupted, something wrong");
               return;
            }
         }         

         // Set under the lock so a concurrent run or reset sees the invocation as active.
         state = 2;
      }

      // Failures are logged and swallowed so the state still reaches 3 and waiters are woken.
      try {
         engine.run();
      } catch (Exception e) {
         log.println("warning! an exception has been ocurred while quest invoking - " +e.toString()+ "; playing breaked");
         e.printStackTrace();
      } catch (Error e) {
         log.println("WARNING!!! an ERROR has been ocurred while quest invoking - " +e.toString()+ "; playing breaked");
         e.printStackTrace();
      }

      synchronized(this) {
         state = 3;
         // Wakes one thread blocked in run or reset waiting for this invocation to end.
         try {notify();} catch (IllegalThreadStateException ignored) {}
      }
   }

   /**
    * stops running invocation, resets engine locals and returns to loaded state
    */
   public final void reset() {
      if (!isLoaded()) throw new IllegalStateException("quest is not loaded");

      synchronized(this) {
         // Same stop-and-wait as in run, so locals are reset only after the engine thread has
         // finished; the lock is held until state is 1, so no run starts in between.
         while (state == 2) {   
            try {
               engine.stop();
               wait();            
            } catch (InterruptedException e) {
               log.println("WARNING!!! waiting for finishing invoking is interrupted, something wrong");
               return;
            }
         }         

         engine.resetLocals();


         // Back to loaded, ready to start again with the same compiled quest.
         state = 1;
      }
   }

   /**
    * stores the name of the pressed key in the variable that anykey named, and resumes
    */
   public final void keyReceived(String keyName) {
      // Does not check isPlaying; if a thread is active, the new one stops it before running.
      if (!isLoaded()) throw new IllegalStateException("quest is not loaded");


      // asynch assignment in the engine
      engine.assignPending(keyName);

      // and starting thread
      startThread();

   }

   /**
    * stores the typed value in the variable that input named, and resumes
    */
   public final void inputReceived(String value) {
      if (!isLoaded()) throw new IllegalStateException("quest is not loaded");

      // asynch assignment in the engine
      engine.assignStacked(value);

      // and starting thread
      startThread();
   }


   /**
    * check that quest is playing now
    */
   private boolean isPlaying() {
      if (state == 2) return true;
      return false;
   }

   /**
    * unloads quest - just deletes all
    */
   public final void unload() {
      synchronized(this) {
         // A running invocation is stopped first, as in reset, so the engine is not cleared under it.
         while (state == 2) {
            try {
               engine.stop();
               wait();
            } catch (InterruptedException e) {
               log.println("WARNING!!! waiting for finishing invoking is interrupted, something wrong");
               return;
            }
         }
         // State 0 makes every other public method except loading and setConsole throw.
         compiler.finish();
         engine.clear();
         state = 0;
      }
   }

}
