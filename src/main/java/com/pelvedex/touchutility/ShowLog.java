package com.pelvedex.touchutility;

import android.util.Log;

/**
 * Thin wrappers over android.util.Log. Every call is dropped while PELVEDEX.SHOW_LOG_ENABLE is
 * false, but callers still build the message string.
 */
public class ShowLog 
{
    public static void i(String tag, String string) 
    {
        if(PELVEDEX.SHOW_LOG_ENABLE) Log.i(tag, string);
    }

    
    public static void e(String tag, String string) 
    {
        if(PELVEDEX.SHOW_LOG_ENABLE) Log.e(tag, string);
    }

    
    public static void d(String tag, String string) 
    {
        if(PELVEDEX.SHOW_LOG_ENABLE) Log.d(tag, string);
    }
    
    
    public static void v(String tag, String string) 
    {
        if(PELVEDEX.SHOW_LOG_ENABLE) Log.v(tag, string);
    }
    
    
    public static void w(String tag, String string) 
    {
        if(PELVEDEX.SHOW_LOG_ENABLE) Log.w(tag, string);
    } 
}
