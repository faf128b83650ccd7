/*
 * Forwards an error message and throwable unchanged to Log.e under the caller's tag.
 */
package com.example.HelpBot.log;

import android.util.Log;

public class HBlogger {
    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
