import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.StringTokenizer;

// The base of the agent's tests: it reads the common arguments, keeps the result set of one run
// (a row of numOutputFields values for each key, -5 where nothing was added) and publishes it.
abstract class EgTest
{
	protected String targetHost;
	protected String siteName;
	protected String siteAndInfoSeparator = ":";
	protected String infoFieldSeparator = "#";
	protected int numOutputFields;
	protected boolean localZone = true;
	protected ArrayList zonenames = new ArrayList ();
	protected boolean meAgentless = false;
	protected boolean isDynamicInfoTest = false;
	protected boolean cacheTestResults = true;
	protected long minMeasurePeriod = 300000;
	protected EgUtilities util = EgUtilities.createInstance ();
	protected String errorMsg;

	private Hashtable resultSet = new Hashtable ();

	public EgTest (String [] args)
	{
		// The loop stops one short, so args [i + 1] always exists; a flag given last, with no
		// value, is ignored.
		for (int i = 0; i < args.length - 1; i++)
		{
			if (args [i].equalsIgnoreCase ("-host"))
			{
				targetHost = args [i + 1];
				siteName = targetHost;
			}
			else if (args [i].equalsIgnoreCase ("-zonenames"))
			{
				StringTokenizer st = new StringTokenizer (args [i + 1], ",");
				while (st.hasMoreTokens ())
					zonenames.add (st.nextToken ().trim ());
				// Only a list with at least one token makes localZone false; a value of only
				// commas yields no tokens and leaves it true.
				localZone = zonenames.isEmpty ();
			}
		}
	}

	public abstract boolean executeTest ();

	public abstract void freeTest ();

	public abstract void stopTest ();

	protected void initTest ()
	{
		// Each run starts with no rows and no error left over from the run before.
		resultSet.clear ();
		errorMsg = null;
	}

	protected void addValueToResultSet (String key, int index, double value)
	{
		double [] row = (double []) resultSet.get (key);
		if (row == null)
		{
			// A new key gets numOutputFields slots, all -5, so fields a run never sets stay -5.
			// The index must be below numOutputFields.
			row = new double [numOutputFields];
			for (int i = 0; i < row.length; i++)
				row [i] = -5;
			resultSet.put (key, row);
		}
		row [index] = value;
	}

	protected void addValueToResultSet (String key, int index, String value)
	{
		// A value that is not a number throws NumberFormatException here, before any row is
		// touched.
		addValueToResultSet (key, index, Double.parseDouble (value));
	}

	// Publishes the rows: one line each on standard output, sorted by key, as "key v0 v1 ...".
	protected void updateAllResultSets ()
	{
		// Hashtable has no order, so a sorted copy of the keys makes the output order stable.
		ArrayList keys = new ArrayList (resultSet.keySet ());
		Collections.sort (keys);
		for (int i = 0; i < keys.size (); i++)
		{
			String key = (String) keys.get (i);
			double [] row = (double []) resultSet.get (key);
			StringBuffer line = new StringBuffer (key);
			for (int j = 0; j < row.length; j++)
				line.append (" ").append (row [j]);
			System.out.println (line);
		}
	}
}
