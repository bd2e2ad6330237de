package Licence;

import Application.Model.CL_Parameters;

import java.util.prefs.Preferences;

/**
 * The trial: the number of starts left, kept in the registry (user Preferences)
 */
public class CL_Registry
{
	private static final String KEY = "CCTRIALKEY";
	private static final int TRIAL = 30;

	/**
	 * Runs at each start: the first time it stores 30, and each later start takes one off, never below 0
	 */
	public static void insertKEYS()
	{
		Preferences p = Preferences.userRoot();
		int count = p.getInt(KEY, -1);
		p.putInt(KEY, (count < 0) ? TRIAL : Math.max(0, count-1));
	}
	/**
	 * @return the number of starts left
	 */
	public static int verifyKEYS()
	{
		return Math.max(0, Preferences.userRoot().getInt(KEY, TRIAL));
	}
	/**
	 * @return true while the pirate check has blocked this user
	 */
	public static boolean isPirate()
	{
		return CL_Parameters.get("TRYS").equals("true");
	}
	public static void unblockPirate()
	{
		CL_Parameters.set("TRYS", "false");
	}
}
