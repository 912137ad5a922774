/*
 * Stand-in for the Bluetooth/Wi-Fi printer SDK's CommonService, which no registry serves.
 * WifiP2pService only hands it on to NetworkService, so it has no members.
 */
package com.fenvilia.services;

public interface CommonService {
}
