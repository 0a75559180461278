package io.mpos.shared.accessories.mpivipa;

import io.mpos.shared.helper.Log;
import io.mpos.specs.iso7816.IsoBlockFrame;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Joins ISO block frames whose PCB chaining bit is set into one frame; parts queue up until a
 * frame arrives without that bit.
 */
public class MpiVipaChainedMessageReader {
		
	private static final String TAG = "MiuraChainedMessageReader";
    
    private ByteArrayOutputStream queuedData = new ByteArrayOutputStream();
	private static final byte PCB_IS_CHAINED = 1;

    /**
     * Reset queue and return previously queued data.
     * 
     * @return Queued data.
     */
    private byte[] getQueueAndReset() {
        byte[] previousQueueSnapshot = queuedData.toByteArray();
        queuedData.reset();
        return previousQueueSnapshot;
    }

    /**
     * Check if a previous data part belongs to this queue.
     * 
     * @return true when the queue has queued data.
     */
    private boolean hasPreviousParts() {
        return queuedData.size() > 0;
    }

    /**
     * Append new data to queue.
     * 
     * @param data
     */
    private void queueData(byte[] data) {
        // A failed write is only logged, so that part is silently missing from the joined block.
        try {
        	queuedData.write(data);
        }
        catch (IOException e) {
            Log.e(TAG, "queueing iso data failed", e);
        }
    }

    /**
     * Process incoming ISO block data parts and return a unified ISO block when finished.
     * 
     * @param isoFrame frame to process
     * @return unified ISO block when finished, null otherwise
     */
    public IsoBlockFrame process(IsoBlockFrame isoFrame) {
    	// Both halves test only the chaining bit, so any chained frame is queued and nothing is
    	// returned, whether or not earlier parts exist.
    	if (((isoFrame.getPcb() & PCB_IS_CHAINED) == PCB_IS_CHAINED && !hasPreviousParts()) || ((isoFrame.getPcb() & PCB_IS_CHAINED) == PCB_IS_CHAINED && hasPreviousParts())) {
        	queueData(isoFrame.getInf());
            return null;
        }
    	else if (hasPreviousParts()) {
            // Last part of large block.
    		queueData(isoFrame.getInf());
            
    		// The joined frame keeps the NAD and PCB of the last part, so its chaining bit is
    		// clear; the queue is emptied so the next chain starts fresh.
    		isoFrame = IsoBlockFrame.createUnsafeIsoBlockFrame(isoFrame.getNad(), isoFrame.getPcb(), getQueueAndReset());
        }
    	
    	// An unchained frame with nothing queued passes through unchanged.
    	return isoFrame;
	}

}
