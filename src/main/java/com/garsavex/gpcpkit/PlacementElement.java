/*
 * Base for campaign elements: subclasses inherit the id, the placement name and the ad, which the
 * constructor stores as given.
 */
package com.garsavex.gpcpkit;

/**
 * One campaign element of a placement: its id, the name of the placement it fills, and its ad.
 */
public abstract class PlacementElement {

    public int id;
    public String type;
    public Ad ad;

    public PlacementElement(int id, String type, Ad ad) {
        this.id = id;
        this.type = type;
        this.ad = ad;
    }
}
