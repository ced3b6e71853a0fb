/*
 * Single callback giving, as a string, the result of the RF chip's jump to bootloader.
 */
package de.dorvavan.java.services.listener;

public interface GatewayRfFlashServiceListener {

    public void onRfChipJumpToBootloader(String result);
}
