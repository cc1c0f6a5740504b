// Stand-in for the Instagram app's install-referrer provider
// (content://com.instagram.contentprovider.InstallReferrerProvider/<appId>); that app is a host not
// rebuilt here. It answers like the Facebook stand-in, from the rows a run gives it with addRow.
// Not in the main manifest; a run registers it with Robolectric.
package com.instagram.contentprovider;

public class InstallReferrerProvider extends com.facebook.katana.provider.InstallReferrerProvider {
}
