/*
 * Describes one cross-promotion slot as a name plus a kind. Equality and hashing both use the two
 * fields, so placements work as keys in hash maps and sets.
 */
package com.garsavex.gpcpkit;

/**
 * A named slot of the app where the kit shows elements: natives in a list, or a fullscreen ad.
 * Its name is the type that the server gives the elements meant for it.
 */
public class GPCPPlacement {

    public enum GPCPPlacementType { NATIVE, FULLSCREEN }

    public String name;
    public GPCPPlacementType type;

    public GPCPPlacement(String name, GPCPPlacementType type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof GPCPPlacement && ((GPCPPlacement) other).name.equals(name)
                && ((GPCPPlacement) other).type == type;
    }

    @Override
    public int hashCode() {
        // Both fields must be non-null, because equals and hashCode read them directly. Equal
        // placements get the same hash, since both methods use the same fields.
        return name.hashCode() * 31 + type.hashCode();
    }
}
