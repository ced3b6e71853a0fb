/*
 * A list of firmware update entries whose lookup returns the first entry matching a hardware
 * version, ignoring case, or null if none matches.
 */
package de.dorvavan.model;

import java.util.ArrayList;

public class FirmwareUpdateInfoList extends ArrayList<FirmwareUpdateInfo>
{
    private static final long serialVersionUID = 1L;

    public FirmwareUpdateInfo getFirmwareUpdateInfo(String hardwareVersion)
    {
        for (FirmwareUpdateInfo item : this)
        {
            // An entry with a null hardware version would throw NullPointerException here.
            if (item.getHardwareVersion().equalsIgnoreCase(hardwareVersion))
                return item;
        }
        return null;
    }
}
