// An example that plays the monitoring agent's part and no more: it loads SystemTest with the
// arguments given, runs it once and prints its drill-down lists.
public class Agent
{
	public static void main (String [] args)
	{
		SystemTest test = new SystemTest (args);
		// Under two arguments nothing is run and no drill-down line is printed.
		if (args.length < 2)
			return;
		if (!test.executeTest ())
			System.err.println (test.errorMsg);
		System.out.println ("cpuDDList " + test.cpuDDList + " memDDList " + test.memDDList);
	}
}
