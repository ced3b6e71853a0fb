package de.dorvavan.model;

/**
 * One entry of the RF firmware version list; it holds the same fields as a gateway firmware entry.
 */
public class RFFirmwareUpdateInfo extends FirmwareUpdateInfo
{
}
