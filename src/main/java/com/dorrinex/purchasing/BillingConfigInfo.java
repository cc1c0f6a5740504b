/*
 * Copies the country code out of a billing-library BillingConfig when constructed and hands it out
 * through IBillingConfig.
 */
package com.dorrinex.purchasing;

import com.android.billingclient.api.BillingConfig;

public class BillingConfigInfo implements IBillingConfig
{
    private final String countryCode;

    public BillingConfigInfo(BillingConfig billingConfig)
    {
        this.countryCode = billingConfig.getCountryCode();
    }

    @Override
    public String getCountryCode()
    {
        return countryCode;
    }
}
