package Util;

/**
 * String helpers
 */
public class CL_String
{
	/**
	 * Keep at most _iDigits digits after the point: "0.33333" gives "0.333", "0.5" stays "0.5"
	 */
	public static String maxDigits(String _sNumber, int _iDigits)
	{
		int point = _sNumber.indexOf('.');
		if (point < 0 || _sNumber.length() <= point+1+_iDigits) return _sNumber;
		return _sNumber.substring(0, point+1+_iDigits);
	}
}
