package com.egurkha.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

// Runs the commands of the agent's tests and hands back what they print.
public class EgUtilities
{
	public static EgUtilities createInstance ()
	{
		// Each call builds a new instance, so callers share no state.
		return new EgUtilities ();
	}

	// Runs the command line, split at white space and with no shell, and waits for it. Returns
	// its output lines and its error lines, as two ArrayLists, or null when it can't be started.
	public ArrayList getExecOutputLines (String cmd)
	{
		// The line is split only at white space, so an argument can't contain spaces and quotes
		// are passed as they are. An empty line gives an empty array, which exec rejects, so the
		// result is null.
		StringTokenizer st = new StringTokenizer (cmd);
		String [] cmdArray = new String [st.countTokens ()];
		for (int i = 0; i < cmdArray.length; i ++)
			cmdArray [i] = st.nextToken ();
		return getExecOutputLines (cmdArray);
	}

	public ArrayList getExecOutputLines (String [] cmdArray)
	{
		try
		{
			Process p = Runtime.getRuntime ().exec (cmdArray);
			final ArrayList errLines = new ArrayList ();
			final InputStream err = p.getErrorStream ();
			// the error lines are read beside the output lines, so that neither pipe fills up
			Thread errReader = new Thread ()
			{
				public void run ()
				{
					readLines (err, errLines);
				}
			};
			errReader.start ();
			ArrayList outLines = new ArrayList ();
			readLines (p.getInputStream (), outLines);
			// The join comes first so that the error list is complete before it is returned.
			errReader.join ();
			// The exit status is not checked, so a failing command still returns its lines.
			p.waitFor ();

			ArrayList result = new ArrayList ();
			result.add (outLines);
			result.add (errLines);
			return result;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * A read error ends the list early and keeps the lines read so far.
	 */
	private static void readLines (InputStream in, ArrayList lines)
	{
		try
		{
			BufferedReader br = new BufferedReader (new InputStreamReader (in));
			String line;
			while ((line = br.readLine ()) != null)
				lines.add (line);
			br.close ();
		}
		catch (Exception e)
		{
		}
	}
}
