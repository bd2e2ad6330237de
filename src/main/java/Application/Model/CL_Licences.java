package Application.Model;

import java.util.Properties;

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
		return CL_Parameters.load(FILE).getProperty(_sKey, "");
	}
	public static void set(String _sKey, String _sValue)
	{
		Properties p = CL_Parameters.load(FILE);
		p.setProperty(_sKey, _sValue);
		CL_Parameters.store(p, FILE);
	}
}
