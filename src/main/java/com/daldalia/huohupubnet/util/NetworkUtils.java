/*
 * Network helpers: a multi-stage Base64 string decoder, a connectivity check through the system
 * ConnectivityManager, and a lookup that turns a host name into the text of its first IP address.
 */
package com.daldalia.huohupubnet.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.daldalia.huohupubnet.AppContext;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetworkUtils {
    /**
     * Applies four plain Base64 decodes, then swaps the first two 6-character blocks before a
     * fifth decode, then swaps the first two 4-character blocks before the last decode.
     * Intermediate strings shorter than 12 or 8 characters make substring throw
     * StringIndexOutOfBoundsException.
     */
    public static String decodeString(String encoded){
        String decoded = new String(Base64.decode(encoded, Base64.DEFAULT));
        decoded = new String(Base64.decode(decoded, Base64.DEFAULT));
        decoded = new String(Base64.decode(decoded, Base64.DEFAULT));
        decoded = new String(Base64.decode(decoded, Base64.DEFAULT));
        decoded = decoded.substring(6,12)+decoded.substring(0,6)+decoded.substring(12);
        decoded = new String(Base64.decode(decoded, Base64.DEFAULT));
        decoded = decoded.substring(4,8)+decoded.substring(0,4)+decoded.substring(8);
        decoded = new String(Base64.decode(decoded, Base64.DEFAULT));
        return decoded;
    }

    // 判断网络是否可用
    public static boolean isNetworkAvailable(){
        Context context = AppContext.getContext();
        // 获取手机所有连接管理对象（包括对wi-fi，net等连接的管理）
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // 获取网络连接管理的对象
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        //当前的网络是否可用
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * Returns the text of the first address from getAllByName, or null when the name cannot be
     * resolved.
     */
    public static String resolveHost(String host) {
        String[] servers=null;
        try {
            InetAddress[] result = InetAddress.getAllByName(host);
            if(result!=null && result.length>0){
                servers = new String[result.length];
                for(int i=0;i<result.length;i++){
                    servers[i] = result[i].getHostAddress();
                }
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return null;
        }
        return servers[0];
    }
    
}
