package Licence;

import java.awt.Component;

/**
 * STAND-IN for the maker's licence key check, which can't be had. It refuses every name and code;
 * no key is made for it.
 */
public class CL_Licence
{
	public static boolean controlLicence(Component _parent, String _sName, String _sCode)
	{
		return false;
	}
}
