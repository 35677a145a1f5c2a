import com.egurkha.util.EgUtilities;

import java.util.ArrayList;

// Runs a command line that needs a shell (such as a pipe) for the zone checks of the tests.
class ZoneHelper
{
	private static ZoneHelper instance = new ZoneHelper ();

	public static ZoneHelper getInstance ()
	{
		return instance;
	}

	// Runs the line through /bin/sh -c and returns its output lines, or null when it can't start.
	public ArrayList getCommandOutput (String cmd)
	{
		// The line goes through a shell so pipes and quoting work.
		ArrayList outputLst = EgUtilities.createInstance ().getExecOutputLines (
			new String [] {"/bin/sh", "-c", cmd});
		if (outputLst == null)
			return null;
		// Element 0 holds the output lines; the error lines are dropped.
		return (ArrayList) outputLst.get (0);
	}
}
