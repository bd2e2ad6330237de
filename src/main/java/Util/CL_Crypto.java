package Util;

/**
 * Reversible encoding of the values kept in LICENCE.XML: decr(cr(s, n), n) gives s back.
 */
public class CL_Crypto
{
	/**
	 * Encode: each character is mixed with a key drawn from its place and the length, and written as 4 hex digits.
	 */
	public static String cr(String _s, int _iLength)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < _s.length(); i++) sb.append(String.format("%04x", (int)(char)(_s.charAt(i) ^ key(i, _iLength))));
		return sb.toString();
	}
	/**
	 * Decode what cr wrote; text that is not cr's gives ""
	 */
	public static String decr(String _s, int _iLength)
	{
		StringBuilder sb = new StringBuilder();
		try
		{
			for (int i = 0; i+4 <= _s.length(); i += 4) sb.append((char)(Integer.parseInt(_s.substring(i, i+4), 16) ^ key(i/4, _iLength)));
		}
		catch (NumberFormatException e)
		{
			return "";
		}
		return sb.toString();
	}
	private static int key(int _i, int _iLength)
	{
		return (_iLength*31 + _i*17 + 0x5A) & 0xFFFF;
	}
}
