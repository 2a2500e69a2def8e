// Stand-in for the Hitalk SDK (sign-in, payment and reports; no registry serves it).
package com.hitalk.cdk;

import org.json.JSONObject;

public interface HitalkCallback {
    void onResponse(JSONObject response);
}
