/*
 * Runs task on a Handler every interval milliseconds until stopped; tickRunnable posts task and
 * then re-posts itself while running is true.
 */
package app.log;

import android.os.Handler;
import android.util.Log;

public class RepeatTimer {

 
  public Handler handler;
  public int interval;
  public Runnable task;
  public boolean running=false;
  
  

  public RepeatTimer(Handler pHandler, Runnable pTaskRunnable, int pIntervalMs) {
    super();
    handler=pHandler;
    task=pTaskRunnable;
    interval=pIntervalMs;
  }

  public Runnable tickRunnable=new Runnable() {
    @Override
    public void run() {
      // A tick already queued when stop() runs sees false and does nothing.
      if (running) {
        handler.post(task);
        handler.postDelayed(tickRunnable, interval);
      }
    }
  };
  
  
  /**
   * Repeated calls do nothing, intervals below 1 ms are rejected, and the first run comes one
   * interval after start.
   */
  public void start() {
    String tag="timer start";
    if (running) {
      return;
    }
    
    if (interval < 1) {
      Log.e(tag, "Invalid interval:"+interval);
      return; 
    }
    
    running=true;
    handler.postDelayed(tickRunnable, interval);
  }
  
  public void stop() {
    if (!running) {
      return; 
    }
    
    // Clears the flag, then removes both queued task and tick posts.
    running=false;
    handler.removeCallbacks(task);
    handler.removeCallbacks(tickRunnable);
  }
}
