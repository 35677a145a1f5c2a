import com.egurkha.util.EgUtilities;

import java.util.ArrayList;

// Keeps one capture of "vmstat -S <period> <repeat>" ready for SystemTest: the thread runs the
// command, hands the capture over, and runs it again once that capture has been taken. The newest
// RunVmstat is the one that serves; an older one stops at its next turn.
class RunVmstat extends Thread
{
	private static Object lock = new Object ();
	private static RunVmstat current = null;
	private static ArrayList capture = null;
	private static boolean ready = false;

	private String cmd;

	public RunVmstat (int repeat, int period, boolean daemon)
	{
		// vmstat takes the interval first and then the count.
		cmd = "vmstat -S " + period + " " + repeat;
		synchronized (lock)
		{
			// Clearing ready keeps an older thread's capture from being handed out; the wakeup
			// lets that thread see it is no longer current.
			current = this;
			ready = false;
			lock.notifyAll ();
		}
		setDaemon (daemon);
		start ();
	}

	public void run ()
	{
		try
		{
			while (true)
			{
				// null when the command can't be run
				ArrayList outputLst = EgUtilities.createInstance ().getExecOutputLines (cmd);
				synchronized (lock)
				{
					if (current != this)
						return;
					// The capture is null when the command could not run, and runCmd then returns
					// null.
					capture = outputLst;
					ready = true;
					lock.notifyAll ();
					// This waits until runCmd takes the capture or a newer RunVmstat replaces this
					// one.
					while (ready && current == this)
						lock.wait ();
				}
			}
		}
		catch (InterruptedException e)
		{
		}
	}

	// Returns the capture that is ready, waiting for one when none is; each capture is taken once.
	public static ArrayList runCmd ()
	{
		synchronized (lock)
		{
			try
			{
				while (!ready)
					lock.wait ();
			}
			catch (InterruptedException e)
			{
				// An interrupted caller gets null, the same as a failed command.
				return null;
			}
			ready = false;
			lock.notifyAll ();
			return capture;
		}
	}
}
