/*
 * Reassembles ISO block frames from byte chunks that may split one frame or join several. The
 * caller feeds each chunk to process(byte[]) and then drains finished frames with hasCompleteFrame
 * and getNextFrame in arrival order. Three fields carry state between calls: preBuffer holds a
 * header fragment of fewer than three bytes, currentResponse holds a partly filled frame, and
 * offset is how much of that frame is filled.
 */
package io.mpos.specs.helper;

import io.mpos.specs.iso7816.IsoBlockFrame;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

public class IsoBlockFrameReader {

    private static final String TAG = "IsoBlockFrameReader";
    private Queue<IsoBlockFrame> completeFrames = new LinkedList<>();
    private int offset = 0;
    private byte[] preBuffer;
    private byte[] currentResponse = null;

    private void process(ByteBuffer payloadBuffer) {
        if (preBuffer != null) {
            ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[payloadBuffer.array().length + preBuffer.length]);
            byteBuffer.put(preBuffer);
            byteBuffer.put(payloadBuffer.array());
            ((Buffer) byteBuffer).flip();

            preBuffer = null;
            payloadBuffer = byteBuffer;
        }

        int remaining = payloadBuffer.remaining();

        // Not enough bytes for the frame header yet, keep them for the next call
        if (currentResponse == null && remaining < 3) {
            preBuffer = new byte[remaining];
            payloadBuffer.get(preBuffer);
            return;
        }

        if (currentResponse == null) {
            byte[] preHeaderData = new byte[3];
            payloadBuffer.get(preHeaderData);

            // The third header byte is the length, read as unsigned (0 to 255). The frame buffer
            // holds the three header bytes, that many bytes and one further byte. For example, a
            // length byte of 0x05 gives a 9-byte frame.
            int size = ByteHelper.signedByteToUnsigned(preHeaderData[2]);
            currentResponse = new byte[size + 4];
            System.arraycopy(preHeaderData, 0, currentResponse, 0, preHeaderData.length);

            offset = 3;
        }

        // Only the bytes the current frame still lacks are taken. Any surplus starts the next
        // frame and is handled by the recursive call below.
        byte[] loadData = new byte[Math.min(payloadBuffer.remaining(), currentResponse.length - offset)];
        payloadBuffer.get(loadData);
        System.arraycopy(loadData, 0, currentResponse, offset, loadData.length);
        offset += loadData.length;

        if (offset == currentResponse.length) {
            completeFrames.add(IsoBlockFrame.deserialize(currentResponse));
            currentResponse = null;
            offset = 0;
        }

        if (payloadBuffer.hasRemaining()) {
            process(payloadBuffer);
        }
    }

    public IsoBlockFrame getNextFrame() {
        return completeFrames.poll();
    }

    public boolean hasCompleteFrame() {
        return !completeFrames.isEmpty();
    }

    public void process(byte[] payload) {
        process(ByteBuffer.wrap(payload));
    }
}
