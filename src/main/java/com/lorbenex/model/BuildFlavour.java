/*
 * Product variants; LorbeNexApplication.flavour() returns one, which chooses the ad unit used.
 */
package com.lorbenex.model;

public enum BuildFlavour {
    NETCASTPLAYER,
    SCREENPROJECT
}
