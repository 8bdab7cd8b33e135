/*
 * A worker thread that drains a queue of Runnable edits and runs each on the Swing event thread
 * through Util.invokeAndWait, passing timeout to each blocking removal. Turning dequeuing off also
 * switches the queue's blocking mode and makes the loop sleep timeout ms per pass instead, so
 * added edits accumulate until dequeuing is turned back on. setRunning(false) ends the loop at its
 * next check.
 */
package xdocument;

import util.Queue;
import util.Util;

public class EditQueue<E extends Runnable> extends Thread
{
   Queue<E> Q;
   boolean running;
   boolean dqOn;
   long timeout;

   public EditQueue(long timeout)
   {
      Q = new Queue<E>();
      this.timeout = timeout;

      setRunning(true);
      setDequeuing(true);
   }

   public int size()
   {
      return Q.size();
   }

   public boolean isDequeuing()
   { return dqOn; }

   public void setDequeuing(boolean on)
   {
      Q.setBlocking(dqOn = on);
   }

   public void setRunning(boolean on)
   {
      running = on;
   }

   public void add(E t)
   {
      Q.addNotify(t);
   }

   public void clear()
   {
      Q.clear();
   }

   public void run()
   {
      while(running)
      {
         if (dqOn)
         {
            try
            {
               Util.invokeAndWait(Q.blockingRemove(timeout));
            }
            catch(Exception e)
            {
               Util.error("EditQueue remove failed!", e, null);
            }
         }
         else
         {
            try
            {
               Thread.sleep(timeout);
            }
            catch(Exception e)
            {
               Util.error("EditQueue sleep failed!", e, null);
            }
         }
      }
   }
}
