/*
 * Chooses the P2PE command sent by P2PEChainHandler.start: import or initialise.
 */
package io.mpos.accessories.miura.chain;

public enum P2PEOperation {
    IMPORT,
    INITIALIZE;
}
