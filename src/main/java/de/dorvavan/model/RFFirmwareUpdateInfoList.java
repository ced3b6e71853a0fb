/*
 * A list of RF firmware update entries whose lookup returns the first entry matching a hardware
 * version, ignoring case, or null when none matches.
 */
package de.dorvavan.model;

import java.util.ArrayList;

public class RFFirmwareUpdateInfoList extends ArrayList<RFFirmwareUpdateInfo>
{
    private static final long serialVersionUID = 1L;

    public RFFirmwareUpdateInfo getRFFirmwareUpdateInfo(String hardwareVersion)
    {
        for (RFFirmwareUpdateInfo item : this)
        {
            if (item.getHardwareVersion().equalsIgnoreCase(hardwareVersion))
                return item;
        }
        return null;
    }

}
