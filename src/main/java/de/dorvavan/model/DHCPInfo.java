/*
 * Plain holder of the four addresses from a DHCP offer, each a String with its own getter and
 * setter. Nothing is parsed or validated, and an unset field stays null.
 */
package de.dorvavan.model;

/**
 * The addresses a DHCP server offered: IP address, subnet mask, router and DNS server.
 */
public class DHCPInfo
{
    private String ipAddress;
    private String subnetMaskAddress;
    /**
     * gwAddress holds the router address of the offer.
     */
    private String gwAddress;
    private String dnsAddress;

    public String getIpAddress()
    {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress)
    {
        this.ipAddress = ipAddress;
    }

    public String getSubnetMaskAddress()
    {
        return subnetMaskAddress;
    }

    public void setSubnetMaskAddress(String subnetMaskAddress)
    {
        this.subnetMaskAddress = subnetMaskAddress;
    }

    public String getGwAddress()
    {
        return gwAddress;
    }

    public void setGwAddress(String gwAddress)
    {
        this.gwAddress = gwAddress;
    }

    public String getDnsAddress()
    {
        return dnsAddress;
    }

    public void setDnsAddress(String dnsAddress)
    {
        this.dnsAddress = dnsAddress;
    }
}
