/*
 * Reports the DNS server addresses the device is using, as a list of address strings. A strategy
 * object is picked once, when the class loads, by the running SDK level. On Android O and later,
 * Api26 asks ConnectivityManager for the DNS servers of each connected network. On older releases,
 * Api16 reads the net.dns1 and net.dns2 system properties. The static getNameServers only forwards
 * to that object, and each call builds a new list that may be empty.
 */
package cz.dorvezo.ali.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;
import android.support.annotation.CheckResult;

import cz.dorvezo.ali.AndroidUtil;

import java.net.InetAddress;
import java.util.ArrayList;

public class NetworkInfo
{
    /**
     * The static field is typed as the base class, so the Api26 override is reached by virtual
     * dispatch without checking the SDK level again on each call.
     */
    private static Api16 API = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Api26() : new Api16();

    @CheckResult
    public static ArrayList<String> getNameServers()
    {
        return API.getNameServers();
    }

    private static class Api16
    {
        @CheckResult
        public ArrayList<String> getNameServers()
        {
            final ArrayList<String> ret = new ArrayList<>();

            // A property that is not set is skipped, so the list holds zero, one or two entries,
            // in dns1, dns2 order.
            final String dns1 = AndroidUtil.getSystemProperty("net.dns1");
            if (dns1 != null)
                ret.add(dns1);

            final String dns2 = AndroidUtil.getSystemProperty("net.dns2");
            if (dns2 != null)
                ret.add(dns2);

            return ret;
        }
    }


    @TargetApi(Build.VERSION_CODES.O)
    private static class Api26 extends Api16
    {
        @Override
        @CheckResult
        public ArrayList<String> getNameServers()
        {
            final ArrayList<String> ret = new ArrayList<>();

            final ConnectivityManager connectivityManager = AndroidUtil.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Without the connectivity service, an empty list is returned instead of failing.
            if (connectivityManager == null)
                return ret;

            // Collect the DNS servers of all connected networks
            for (final Network network: connectivityManager.getAllNetworks())
            {
                final android.net.NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                // Networks that exist but are not connected, or have no NetworkInfo, add no
                // servers.
                if (networkInfo == null || !networkInfo.isConnected())
                    continue;

                final LinkProperties props = connectivityManager.getLinkProperties(network);
                if (props == null)
                    continue;

                // Duplicates are kept: a server shared by two connected networks appears twice.
                for (final InetAddress inetAddress: props.getDnsServers())
                    ret.add(inetAddress.getHostAddress());
            }
            return ret;
        }
    }
}
