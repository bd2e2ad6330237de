package Application.Model;

/**
 * The encrypted copy of the licence, kept in LICENCE.XML in the program's folder
 */
public class CL_Licences
{
	private static final String FILE = "LICENCE.XML";

	/**
	 * @return the value, or "" for a missing key
	 */
	public static String get(String _sKey)
	{
		return CL_Parameters.get(FILE, _sKey);
	}
	public static void set(String _sKey, String _sValue)
	{
		CL_Parameters.set(FILE, _sKey, _sValue);
	}
}
