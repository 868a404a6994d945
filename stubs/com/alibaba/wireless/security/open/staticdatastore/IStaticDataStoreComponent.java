// Stand-in for the security store SDK: the read-only store of values the app ships in an
// encrypted file. That file is not in the tree, so this store holds nothing.
package com.alibaba.wireless.security.open.staticdatastore;

import com.alibaba.wireless.security.open.SecException;

public interface IStaticDataStoreComponent {
    /** Returns defaultValue for a key it does not hold. */
    String getExtraData(String key, String defaultValue) throws SecException;
}
