/*
 * Application subclass whose only member is a static, process-wide string stack.
 */
package com.evsatix.TrdWapLauncher;

import android.app.Application;

import java.util.Stack;

public class TrdWapLauncher extends Application {
    public static Stack<String> browserHistory = new Stack<String>();
}
