/*
 * Fetches temporary credentials: a() sends a GET to the config URL built by the given
 * OssTransferManager and, when the body's HttpStatusCode is 200, builds an e_2 from AccessKeyId,
 * AccessKeySecret, SecurityToken and Expiration under Data.OssConfig.
 */
package app.device;

import app.file.ops.OssTransferManager;

import com.aliyun.wuying.sdlog.Log;

import g.a.f.a.a.f.e.d_2;
import g.a.f.a.a.f.e.e_2;

import org.json.JSONObject;

public class OssTokenFetcher extends d_2 {
    public final OssTransferManager tokenSource;

    public OssTokenFetcher(OssTransferManager tokenSource) {
        this.tokenSource = tokenSource;
    }

    @Override
    public e_2 a() {
        try {
            String resp = OssTransferManager.httpGet(tokenSource.buildConfigUrl());
            JSONObject json = new JSONObject(resp);
            // Any other status, a missing field or a failed request yields null, and exceptions
            // are logged.
            if (json.getInt("HttpStatusCode") == 200) {
                JSONObject cred = json.getJSONObject("Data").getJSONObject("OssConfig");
                return new e_2(
                        cred.getString("AccessKeyId"), 
                        cred.getString("AccessKeySecret"), 
                        cred.getString("SecurityToken"), 
                        cred.getString("Expiration"));
            }
        } catch (Exception e) {
            Log.e("PhoneOssUtil", "Failed to fetch federated token" + e.getMessage());
        }
        return null;
    }
}
