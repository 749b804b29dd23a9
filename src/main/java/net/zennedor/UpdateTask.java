/*
 * Carries out the close that NioSocket.requestClose and onError ask for, reading the owner's
 * closing, readEnabled and writeEnabled flags. Termination closes the whole socket and reports
 * TERMINATE. Otherwise only the output half is closed, and the task finishes only once input has
 * ended too.
 */
package net.zennedor;

import net.pelvito.FixedTask;
import session.CloseReason;

final class UpdateTask extends FixedTask
{
    final NioSocket owner;

    UpdateTask(NioSocket owner)
    {
        this.owner = owner;
    }

    @Override
    protected void execute()
    {

        if(((NioSocket) owner).closing)
        {
            // If both flags are already false, the socket was failed or fully closed earlier, so
            // nothing happens and onClose is not reported twice.
            if(((NioSocket) owner).writeEnabled || ((NioSocket) owner).readEnabled)
            {
                ((NioSocket) owner).readEnabled = false;
                ((NioSocket) owner).writeEnabled = false;
                try
                {
                    ((NioSocket) owner).channel.socket().close();
                } catch(Throwable t)
                {
                }
                try
                {
                    // The failure is null after requestClose(true) and holds the cause after
                    // onError.
                    owner.onClose(CloseReason.TERMINATE, ((NioSocket) owner).failure);
                } catch(Exception e)
                {
                    try
                    {
                        handleError(e);
                    } catch(Exception e1)
                    {
                    }
                }
                owner.finish(false);
            }
        } else
        {
            if(((NioSocket) owner).writeEnabled)
            {
                // While input is still open, shutdownOutput half-closes, so the peer sees end of
                // stream and reading continues. If input has already ended, the whole socket is
                // closed instead.
                if(((NioSocket) owner).readEnabled)
                {
                    try
                    {
                        ((NioSocket) owner).channel.socket().shutdownOutput();
                    } catch(Throwable t)
                    {
                    }
                } else
                {
                    try
                    {
                        ((NioSocket) owner).channel.socket().close();
                    } catch(Throwable t)
                    {
                    }
                }
                // This runs while writeEnabled is still true, so OP_WRITE is cleared from the
                // mask. Clearing the flag afterwards stops any later setWriteEnabled(true) from
                // adding it back.
                owner.setWriteEnabled(false);
                ((NioSocket) owner).writeEnabled = false;
                try
                {
                    owner.onClose(((NioSocket) owner).readEnabled ? CloseReason.CLOSE_WRITE : CloseReason.CLOSE_BOTH,
                            null);
                } catch(Exception e)
                {
                    // If onClose throws while input is still open, fail terminates the socket.
                    // With both halves closed, the exception is not reported, and the task is
                    // finished below.
                    if(((NioSocket) owner).readEnabled)
                        owner.fail(e);
                }
                // The task finishes only when both halves are closed; with input still open, the
                // read path in onKey finishes it at end of stream.
                if(!((NioSocket) owner).readEnabled)
                    owner.finish(false);
            }
        }
    }
}
