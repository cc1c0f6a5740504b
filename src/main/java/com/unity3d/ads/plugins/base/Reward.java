package com.unity3d.ads.plugins.base;

/** The reward a rewarded ad grants: a label and an amount. */
public class Reward {
    private final String mLabel;
    private final int mAmount;

    public Reward(String label, int amount) {
        mLabel = label;
        mAmount = amount;
    }

    public String getLabel() {
        return mLabel;
    }

    public int getAmount() {
        return mAmount;
    }
}
