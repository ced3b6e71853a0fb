/*
 * Holds a gateway's IP address and interface id as two strings with plain accessors. Both start as
 * null, and the setters store any value without checks.
 */
package de.dorvavan.model;

public class LocalGatewayInfo
{
    private String gatewayIpAddress;
    private String gatewayInterfaceId;
    
    public String getGatewayIpAddress()
    {
        return gatewayIpAddress;
    }
    
    public void setGatewayIpAddress(String gatewayIpAddress)
    {
        this.gatewayIpAddress = gatewayIpAddress;
    }
    
    public String getGatewayInterfaceId()
    {
        return gatewayInterfaceId;
    }
    
    public void setGatewayInterfaceId(String gatewayInterfaceId)
    {
        this.gatewayInterfaceId = gatewayInterfaceId;
    }


}
