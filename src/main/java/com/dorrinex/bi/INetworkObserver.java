package com.dorrinex.bi;

/**
 * Told the network description at once on Register, then on each change.
 */
public interface INetworkObserver
{
    void OnNetworkChanged(String description);
}
