package Util;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * MAC address of the machine
 */
public class CL_Mac
{
	/**
	 * @return the first hardware address found, as "00-11-22-33-44-55", or "" when there is none
	 */
	public static String getMacAddress()
	{
		try
		{
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				byte[] mac = ni.getHardwareAddress();
				if (mac == null || mac.length == 0 || ni.isLoopback()) continue;
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < mac.length; i++) sb.append(String.format(i == 0 ? "%02X" : "-%02X", mac[i]));
				return sb.toString();
			}
		}
		catch (SocketException e)
		{
		}
		return "";
	}
}
