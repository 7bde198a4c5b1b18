/*
 * Sorts the active network into Wi-Fi, mobile or none, and turns that code into a status string.
 * Both Wi-Fi and mobile map to "enabled", the exact value callers compare against; the other value
 * is a message meant to be shown to the user as it stands.
 */
package com.fendelia.insat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
	/**
	 * Connection codes set once in the static block: none is 0, Wi-Fi 1, mobile 2.
	 */
	public static int CONNECTION_WIFI;
	public static int CONNECTION_MOBILE;
	public static int CONNECTION_NONE;
    
	
    static {
        CONNECTION_WIFI = 1;
        CONNECTION_MOBILE = 2;
        CONNECTION_NONE = 0;
    }

    /**
     * Only Wi-Fi and mobile networks are recognised; no active network, or any other network type,
     * returns CONNECTION_NONE.
     */
    public static int getConnectionType(final Context context) {        
    	ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

        if (networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return CONNECTION_WIFI;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return CONNECTION_MOBILE;
            }
        }

        return CONNECTION_NONE;
    }
       
    /**
     * Returns "enabled" for Wi-Fi or mobile and the "Not connected to Internet" message otherwise;
     * since getConnectionType gives only 0, 1 or 2, the null default is never returned.
     */
    public static String getNetworkStatus(Context context) {
    	
        int networkStatus = getConnectionType(context);
        String status = null;
        if (networkStatus == NetworkUtils.CONNECTION_WIFI) {
            status = "enabled";
        } else if (networkStatus == NetworkUtils.CONNECTION_MOBILE) {
            status = "enabled";
        } else if (networkStatus == NetworkUtils.CONNECTION_NONE) {
            status = "Not connected to Internet";
        }
        return status;
    }

}
