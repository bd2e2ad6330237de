package IP;

/**
 * STAND-IN for the licence server's registration call, which can't be had. It always refuses:
 * 9999 is the server's refusal.
 */
public class CL_IP
{
	public static int insertIP(String _sName, String _sCode)
	{
		return 9999;
	}
}
