/* Stand-in for com.stealthcopter.networktools (served by no registry here): what this project calls. */
package com.stealthcopter.networktools;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ARPInfo {
    /** The MAC address that the kernel's ARP table (/proc/net/arp) holds for ip, or null. */
    public static String getMACFromIPAddress(String ip) {
        try {
            return Files.readAllLines(Paths.get("/proc/net/arp")).stream().map(line -> line.trim().split("\\s+"))
                    .filter(fields -> fields[0].equals(ip) && fields.length > 3 && !fields[3].equals("00:00:00:00:00:00"))
                    .map(fields -> fields[3]).findFirst().orElse(null);
        } catch (IOException e) {
            return null;
        }
    }
}
