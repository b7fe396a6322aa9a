package com.dorlatro.stream.spp;

/**
 * Receives the SPP packets of one recorder from an SppPacketReceiver.
 */
public interface SppPacketListener {
   public void handleSppPacket(SppPacket sp);
}
