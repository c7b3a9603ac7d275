/*
 * Addresses saved through storeMacAddress take priority over the ARP table. On a miss the table is
 * read fresh each time, and what it yields is not saved. Both methods synchronize on the class, so
 * two threads never touch the HashMap at once.
 */
package com.draviria.remote.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds the MAC address of a host on the local network: first the addresses remembered for an IP,
 * then the kernel's ARP table (/proc/net/arp).
 */
public class MacResolver {

	private static final String ARP_TABLE = "/proc/net/arp";
	private static final String NO_MAC = "00:00:00:00:00:00";
	private static final Map<String, String> knownAddresses = new HashMap<>();

	/**
	 * @return the MAC address of ip, or null if it is not known.
	 */
	public static synchronized String getMacAddress(String ip) {
		if (ip == null) {
			return null;
		}
		String mac = knownAddresses.get(ip);
		if (mac != null) {
			return mac;
		}
		try (BufferedReader reader = new BufferedReader(new FileReader(ARP_TABLE))) {
			// IP address, HW type, Flags, HW address, Mask, Device; the first line is the header
			String line = reader.readLine();
			while ((line = reader.readLine()) != null) {
				String[] fields = line.trim().split("\\s+");
				// A row counts only when it has at least four fields, its IP matches exactly, and
				// its fourth field is six two-character groups joined by colons and differs from
				// NO_MAC.
				if (fields.length >= 4 && ip.equals(fields[0]) && fields[3].matches("..(:..){5}")
						&& !NO_MAC.equals(fields[3])) {
					return fields[3];
				}
			}
		} catch (IOException e) {
			// no ARP table: the address stays unknown
		}
		return null;
	}

	/**
	 * Remembers the MAC address of ip for later look-ups.
	 */
	public static synchronized void storeMacAddress(String ip, String mac) {
		// A null mac is stored too, but it then reads as unknown, so lookups for that ip fall
		// through to the ARP table.
		knownAddresses.put(ip, mac);
	}
}
