// Stand-in for the security store SDK: the app's writable key/value store. The int argument is a
// flag the app always passes as 0; it is ignored.
package com.alibaba.wireless.security.open.dynamicdatastore;

import com.alibaba.wireless.security.open.SecException;

public interface IDynamicDataStoreComponent {
    /** Returns null for a missing key. */
    String getStringDDpEx(String key, int flag) throws SecException;

    boolean putStringDDpEx(String key, String value, int flag) throws SecException;

    void removeStringDDpEx(String key, int flag) throws SecException;
}
