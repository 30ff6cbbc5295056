package com.alvero.license;

/**
 * The state of the licence when a snapshot is opened. The program installs no licence, so there is
 * one state: none.
 */
public final class LicenseState {
}
