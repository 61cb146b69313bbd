/*
 * Looks up one IPv4 address of the device by walking every network interface and its addresses,
 * and returns the first one that is not loopback.
 */
package com.norbelia.boc.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * 获取手机IP地址
 */
public class GetIpAddress {
    public static String getLocalIpAddress()
    {
        try
        {
            // With several active interfaces, whichever the platform lists first wins; IPv6
            // addresses are skipped even when no IPv4 address exists, which yields null.
            for(Enumeration<NetworkInterface> en=NetworkInterface.getNetworkInterfaces();en.hasMoreElements();)
            {
                NetworkInterface intf=en.nextElement();
                for(Enumeration<InetAddress> enumIpAddr=intf.getInetAddresses();enumIpAddr.hasMoreElements();)
                {
                    InetAddress inetAddress=enumIpAddr.nextElement();
                    if(!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address)
                    {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        }
        catch(Exception e)
        {
            // Any failure during enumeration is printed and falls through to the null return, so
            // callers get null both on error and when nothing matches.
            e.printStackTrace();
        }
        return null;
    }
}
