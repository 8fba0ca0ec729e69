/*
 * Declares the three callbacks for a placement element being shown, clicked with the current
 * activity, or closed.
 */
package com.garsavex.gpcpkit;

import android.app.Activity;

interface PlacementListener {
    void didShowElement(PlacementElement element);
    void didClickElement(Activity activity, PlacementElement element);
    void didCloseElement(PlacementElement element);
}
