/*
 * Process-wide static slots for the Android context, the functionality object and the session
 * callback bridge.
 */
package app.core;

import android.content.Context;

import app.talmevik.session.SessionCallback;

import com.aliyun.wuying.cloudphonecore.func.WyFunctionality;

public class AppContext {

    public static Context context;

    public static WyFunctionality functionality;

    public static SessionCallback bridge;
}
