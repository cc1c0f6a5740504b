/*
 * Exposes billing configuration details; here, only the country code.
 */
package com.dorrinex.purchasing;

public interface IBillingConfig
{
    String getCountryCode();
}
