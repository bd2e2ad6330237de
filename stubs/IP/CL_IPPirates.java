package IP;

/**
 * STAND-IN for the licence server's pirate check, which can't be had. It always refuses: 1 is the
 * server's refusal (0 would go on, 2 would block a pirate).
 */
public class CL_IPPirates
{
	public static int forceTest(String _sName)
	{
		return 1;
	}
}
