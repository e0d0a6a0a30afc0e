/*
 * While paused, each incoming message is offered to shouldQueue. A copy is kept if it returns
 * true; otherwise the message is dropped unprocessed. resume() clears the flag and sends the kept
 * copies again in arrival order. They come back through handleMessage and reach processMessage.
 */
package com.belrito.android.util;

import android.os.Handler;
import android.os.Message;

import java.util.Vector;

/**
 * Handler that keeps selected messages while paused and re-sends them once resumed.
 */
public abstract class PausableHandler extends Handler
{
  /**
   * Starts paused, so messages that arrive before the first resume() are filtered and held.
   */
  private boolean queuing = true;
  final Vector<Message> queue = new Vector();
  
  public final void resume()
  {
    this.queuing = false;
    while (this.queue.size() > 0)
    {
      Message message = (Message)this.queue.elementAt(0);
      this.queue.removeElementAt(0);
      sendMessage(message);
    }
  }
  
  public final void pause()
  {
    this.queuing = true;
  }
  
  protected abstract boolean shouldQueue(Message msg);
  
  protected abstract void processMessage(Message msg);
  
  @Override
  public final void handleMessage(Message msg)
  {
    if (this.queuing)
    {
      boolean keep = shouldQueue(msg);
      if (keep)
      {
        // A copy is stored because the looper recycles the original message once handleMessage
        // returns.
        Message copy = new Message();
        copy.copyFrom(msg);
        this.queue.add(copy);
      }
    }
    else
    {
      processMessage(msg);
    }
  }
}
