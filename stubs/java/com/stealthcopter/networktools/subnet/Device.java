/* Stand-in for com.stealthcopter.networktools (served by no registry here): what this project calls. */
package com.stealthcopter.networktools.subnet;

public class Device {
    public String ip;
    public String mac;

    public Device(String ip) { this.ip = ip; }

    @Override public String toString() { return ip + " " + mac; }
}
