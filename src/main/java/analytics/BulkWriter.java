/*
 * A daemon thread that first reads the current session id from the provider, then drains queued
 * write operations in batches and sends each batch with a single bulkInsert to that session's
 * update URI. Callers on any thread add work with enqueue. drain() queues a stop marker and blocks
 * until run() sets finished under the monitor of the authority string. Callbacks for a batch that
 * stored at least one row are run together on the main thread.
 */
package analytics;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import androidutil.AndroidUtils;
import bitset.Uint52;
import net.renvatec.Payload;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

class BulkWriter extends Thread
{
    private final ContentResolver resolver;
    private final String authority;
    /**
     * Unbounded queue of WriteOp items, so offer never fails for lack of capacity.
     */
    private final BlockingQueue q;
    /**
     * Set only in run's finally block, once the writer has stopped; after that enqueue drops new
     * ops.
     */
    private boolean finished;

    /**
     * Sentinel compared by identity, so no real op ends the loop, even one that also uses page -1.
     */
    private static final WriteOp stopOp = new WriteOp(-1, null, false, null);

    public BulkWriter(final ContentResolver resolver, final String authority)
    {
        this.q = new LinkedBlockingQueue();
        this.resolver = resolver;
        this.authority = authority;
        this.finished = false;
        // Daemon, so a writer still blocked in take() does not keep the process alive.
        this.setDaemon(true);
    }

    public void run()
    {
        Cursor c = null;
        try
        {
            c = resolver.query(AnalyticsProvider.sessionUri(authority), null, null, null, null);
            // Work starts only if the session query returns exactly one row with one column;
            // otherwise run goes straight to finally and marks the writer finished.
            if(c != null && c.getCount()==1 && c.getColumnCount()==1)
            {
                if(!c.moveToFirst())
                    return;
                final Uint52 sessionId;
                try
                { sessionId = new Uint52(c.getLong(0)); }
                catch(Throwable e)
                { return; }
                finally
                {
                    // The cursor is closed as soon as the id is read and then nulled, so the outer
                    // finally does not close it a second time.
                    if(c!=null)
                        c.close();
                    c = null;
                }

                final Uri updateUri = AnalyticsProvider.updateUri(authority, sessionId);

                final List batch = new ArrayList();
                final List<WriteCallback> notifications = new ArrayList<WriteCallback>();
                boolean doWork = true;
                while(doWork)
                {
                    // any failure, including an interrupt while waiting, ends the writer
                    try
                    {
                        batch.clear();
                        notifications.clear();
                        // take() blocks until one op arrives, then poll() gathers everything
                        // already queued without blocking. For example, three enqueues followed by
                        // drain() go out as one bulkInsert of three rows, after which doWork is
                        // false.
                        final WriteOp firstOp = (WriteOp)q.take();
                        if(firstOp != stopOp) {
                            batch.add(AnalyticsProvider.buildUpdateValues(firstOp.pageId, firstOp.replace, firstOp.payload));
                            if(firstOp.callback!=null)
                                notifications.add(firstOp.callback);
                        }
                        else
                            doWork = false;
                        WriteOp nextOp = (WriteOp)q.poll();
                        while(nextOp!=null) {
                            if(nextOp != stopOp) {
                                batch.add(AnalyticsProvider.buildUpdateValues(nextOp.pageId, nextOp.replace, nextOp.payload));
                                if(nextOp.callback!=null)
                                    notifications.add(nextOp.callback);
                            }
                            else
                                doWork = false;
                            nextOp = (WriteOp)q.poll();
                        }
                        if(!batch.isEmpty()) {
                            final int numUpdated = resolver.bulkInsert(
                                    updateUri,
                                    (ContentValues[])batch.toArray(new ContentValues[batch.size()])
                            );
                            // Zero updated rows counts as failure: the writer stops and that
                            // batch's callbacks are not run.
                            if(numUpdated==0)
                                break;
                            else if(!notifications.isEmpty()) {
                                final WriteCallback[] callbacks = notifications.toArray(new WriteCallback[notifications.size()]);
                                AndroidUtils.runOnMainThread(new NotifyTask(this, callbacks));
                            }
                        }
                    }
                    catch(Throwable e)
                    { break; }
                }
            }
        }
        finally
        {
            if(c!=null)
                c.close();
            // Locks the authority string passed to the constructor, the same object drain() waits
            // on.
            synchronized(authority)
            {
                finished = true;
                authority.notifyAll();
            }
        }
    }

    /**
     * Ops queued here carry no callback, so they never add to the notifications list.
     */
    public void enqueue(final int pageIndex, final boolean replace, final Payload payload)
    { if(!finished) q.offer(new WriteOp(pageIndex, payload, replace, null)); }

    public void drain()
    {
        q.offer(stopOp);
        synchronized(authority)
        {
            // Rechecks finished after every wakeup and ignores interrupts, so drain returns only
            // once run has ended.
            while(!finished)
            {
                try
                { authority.wait(); }
                catch(InterruptedException ignore)
                { }
            }
        }
    }
}
