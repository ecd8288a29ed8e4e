/*
 * Single-method callback that hands an AddProviderParams object to its implementer.
 */
package core.valtaren.com.fragments.customClasses;

import core.valtaren.com.network.ValtarenNetworkManager;

public interface GetProviderParamsDelegate {
	void onParamsGet(ValtarenNetworkManager.AddProviderParams params);
}
