/*
 * String.format(M_SEARCH_FORMAT, target, seconds) builds one search datagram for the SSDP group on
 * port 1900. Each line ends in CRLF, and a blank line closes the request.
 */
package com.draviria.remote.tv;

/**
 * The SSDP (UPnP) search request: %s is the search target, %d the maximal wait in seconds.
 */
public interface SsdpDiscovery {
    String SSDP_ADDRESS = "239.255.255.250";

    String M_SEARCH_FORMAT = "M-SEARCH * HTTP/1.1\r\nHOST: " + SSDP_ADDRESS + ":1900\r\nMAN: \"ssdp:discover\"\r\nST: %s\r\nMX: %d\r\n\r\n";
}
