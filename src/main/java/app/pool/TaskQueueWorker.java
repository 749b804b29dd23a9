/*
 * Worker thread that drains a fixed ring buffer of TaskSource entries, asking each entry for one
 * Runnable and passing it to the subclass's execute. submit blocks while the buffer is full and
 * run blocks while it is empty, each side waking the other through a CountSignal.
 */
package app.pool;

import app.sync.CountSignal;

/**
 * A thread that serves task from it's task queue
 *
 */
public abstract class TaskQueueWorker extends Thread
{

  private final TaskSource[] tasks;
  private CountSignal        itemAvailable;
  private CountSignal        slotAvailable;
  private int                tail;
  private int                head;

  public TaskQueueWorker(final int capacity, final boolean daemon)
  {
    // One slot always stays empty to tell full from empty, so capacity 4 holds at most 3 sources
    // and capacity 1 would hold none.
    if (capacity <= 1)
      throw new IllegalArgumentException();

    this.tasks = new TaskSource[capacity];
    this.itemAvailable = new CountSignal();
    this.slotAvailable = new CountSignal();
    this.tail = 0;
    this.head = 0;

    setDaemon(daemon);
    // The thread starts as soon as the constructor runs.
    start();
  }

  public abstract void execute(Runnable task);

  @Override
  public final void run()
  {
    for (;;)
    {
      int stamp = itemAvailable.getCount();
      boolean result = true;

      while (tail == head)
      {
        result = itemAvailable.awaitChange(stamp);
      }

      if (result)
      {
        TaskSource task = tasks[head];
        head = (head + 1) % tasks.length;

        slotAvailable.increment();

        Runnable nextTask = task.nextTask();

        if (nextTask != null)
          execute(nextTask);
      }
    }
  }

  public synchronized void submit(TaskSource task)
  {
    int stamp = slotAvailable.getCount();
    while ((tail + 1) % tasks.length == head)
    {
      slotAvailable.awaitChange(stamp);
    }

    tasks[tail] = task;
    tail = (tail + 1) % tasks.length;

    // signal count change
    itemAvailable.increment();
  }

}
