// Stand-in for the Mintegral (MBridge) ad SDK's click listener base (the SDK is an ad service that is
// not served): a View.OnClickListener that hands each click to a(View).
package com.mbridge.msdk.widget;

import android.view.View;

public abstract class a_2 implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        a(view);
    }

    protected abstract void a(View view);
}
