/*
 * Callbacks for the life of an update service: service startup and shutdown, the start and end of
 * a transfer, each packet transferred, and errors. Each call gets its own event type, so
 * implementers can tell the phases apart without checking a shared event.
 */
package de.dorvavan.java.services.listener;

import de.dorvavan.java.services.event.FWUpdateErrorEvent;
import de.dorvavan.java.services.event.FWUpdateServiceShutdownEvent;
import de.dorvavan.java.services.event.FWUpdateServiceStartEvent;
import de.dorvavan.java.services.event.PacketTransferedEvent;
import de.dorvavan.java.services.event.TransferEndEvent;
import de.dorvavan.java.services.event.TransferStartEvent;

public interface FWUpdateServiceListener {

    public void onServiceShutdown(FWUpdateServiceShutdownEvent evt);
    
    public void onServiceStartup(FWUpdateServiceStartEvent evt);
    
    public void onTransferStart(TransferStartEvent evt);
    
    public void onTransferEnd(TransferEndEvent evt);
    
    public void onOnePacketTransfered(PacketTransferedEvent evt);
    
    public void onErrorOccurs(FWUpdateErrorEvent evt);
}
