/*
 * A thread that waits on its connection's stateChanged signal and then reads frames from the
 * connection's decoder. In keepalive mode it reads until a frame starting 17, 3 arrives, then
 * opens keepaliveWait and ends. Otherwise it stops at the first frame starting with 17, marks the
 * connection reconnectable, opens replyWait and waits again. A null frame or any exception sets
 * replied, and the thread exits once closed2 is seen.
 */
package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether.client;

import welvaria.CachedByteSlice;

class ReceiveThread extends Thread

{
	final TunnelConnection owner;

	ReceiveThread(TunnelConnection connection, String name)
	{
		super(name);
		owner = connection;
	}


	@Override
	public void run()
	{
		while (owner.stateChanged.await())
		{
			if (owner.closed2) break;
			owner.stateChanged.close();

			if (owner.keepaliveSent)

			{
				// read until a message 17/3 arrives, then signal once and stop the thread
				try
				{
					for (; ; )
					{
						final CachedByteSlice s = owner.decoder.nextFrame();
						if (s == null)
						{
							owner.replied = true;
							break;
						}

						// Only frames of at least two bytes are inspected, so reading the second
						// byte cannot run past the frame.
						if ((s.length > 1) && (s.data[s.offset] == 17))
						{
							final int op = s.data[s.offset + 1];
							if (op == 3)
							{
								break;
							}
						}
					}
				}
				catch (Throwable e)
				{
					owner.replied = true;
				}

				owner.keepaliveWait.open();
				break;
			} else

			{
				try
				{
					for (; ; )
					{
						final CachedByteSlice s = owner.decoder.nextFrame();
						if (s == null)
						{
							owner.replied = true;
							break;
						}

						if ((s.length > 1) && (s.data[s.offset] == 17))
						{
							owner.reconnectable = true;
							break;
						}
					}
				}
				catch (Throwable e)
				{
					owner.replied = true;
				}

				owner.replyWait.open();
			}
		}
	}
}
