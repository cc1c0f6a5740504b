package v3.arch.permissions;

import android.content.Context;

/**
 * Who a request comes from: a plain Context, an Activity or a FragmentActivity (see Targets.kt). The
 * request is made only while it is valid, and a port that answers at once works on its HolderTarget.
 */
public abstract class ClientTarget {
    private final Context context;

    protected ClientTarget(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public boolean isValid() {
        return GlobalProfileKt.isValid(context);
    }

    public HolderTarget toHolderTarget() {
        return new HolderTarget(context);
    }
}
