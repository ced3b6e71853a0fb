/*
 * Plain holder of one firmware list entry. Hardware version and version can be read back, while
 * the MD5 value, protocol, server, port, file name and file size are only set here. Every field,
 * port and file size included, is kept as a String, so no number check happens when they are
 * filled, and an unset field stays null.
 */
package de.dorvavan.model;

/**
 * One entry of the firmware version list: the firmware for one hardware version and where to get
 * it.
 */
public class FirmwareUpdateInfo
{
    private String hardwareVersion;
    private String version;
    private String md5Value;
    private String protocol;
    private String server;
    private String port;
    private String fileName;
    private String fileSize;

    public String getHardwareVersion()
    {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion)
    {
        this.hardwareVersion = hardwareVersion;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public void setMd5Value(String md5Value)
    {
        this.md5Value = md5Value;
    }

    public void setProtocol(String protocol)
    {
        this.protocol = protocol;
    }

    public void setServer(String server)
    {
        this.server = server;
    }

    public void setPort(String port)
    {
        this.port = port;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public void setFileSize(String fileSize)
    {
        this.fileSize = fileSize;
    }
}
