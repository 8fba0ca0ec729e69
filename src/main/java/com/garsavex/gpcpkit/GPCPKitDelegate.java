package com.garsavex.gpcpkit;

/**
 * Callbacks run only for elements whose placement is registered with the kit.
 */
public interface GPCPKitDelegate {
	// Kit delegate for advanced use of the library after the initialization
	void GPCPKitDidShow(GPCPPlacement placement, PlacementElement element);
	void GPCPKitDidClickOn(GPCPPlacement placement, PlacementElement element);
	void GPCPKitWillShow(GPCPPlacement placement);
	void GPCPKitDidClose(GPCPPlacement placement);

}
