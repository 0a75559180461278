/*
 * Fetches the firmware that one accessory needs. When the device needs a file cache, execute opens
 * its own HTTPS connection and streams the reply through filterFirmwareStream. That method writes
 * the base64 firmware value to a temp file and keeps the rest of the JSON in memory. The JSON is
 * then parsed, the temp file is cached under the file key containing os-v, and the DTO goes to the
 * caller's listener. Otherwise a plain GET returns the whole DTO.
 */
package io.mpos.accessory.request;

import io.mpos.network.http.BackendRequest;
import io.mpos.network.http.BackendRequest2;
import io.mpos.network.http.BackendCallback;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.platform.DeviceInformation;
import io.mpos.operations.ProviderUrls;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.CacheHelper;
import io.mpos.shared.helper.Log;
import io.mpos.shared.processors.payworks.services.response.BackendObjectMapper;
import io.mpos.shared.processors.payworks.services.response.dto.BackendAccessoryFileDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendAccessoryServicesResponseDTO;
import io.mpos.specs.helper.ByteHelper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class RequiredFirmwareRequest extends BackendRequest implements BackendCallback<String>{

    /**
     * The caller's listener on the streaming path. downloadFirmware copies it from callback on its
     * first line, so it is set before anything there can throw.
     */
    private BackendCallback<BackendAccessoryServicesResponseDTO> responseListener;
    private DeviceInformation deviceInformation;

    public RequiredFirmwareRequest(DeviceInformation deviceInformation,
                                   ProviderUrls providerUrls,
                                   BackendCallback<BackendAccessoryServicesResponseDTO> backendCallback,
                                   ProviderMode providerMode,
                                   ProviderOptions providerOptions,
                                   String accessorySerialNumber) {

        super(deviceInformation, providerUrls, backendCallback, providerMode, providerOptions);

        setEndpoint("readers/" + accessorySerialNumber + "/requiredFirmware");
        this.accessorySerialNumber = accessorySerialNumber;

        this.deviceInformation = deviceInformation;
    }

    /**
     * Splits the JSON response: the base64 value of the first "data" field after an "OS-V" marker
     * goes to base64OutputStream, everything else goes to jsonOutputStream. While a marker is still
     * searched for, the last bytes of a read are held back and searched again with the next read.
     */
    private void filterFirmwareStream(InputStream inputStream, OutputStream base64OutputStream, OutputStream jsonOutputStream) throws IOException {
        byte[] osMarker = new byte[] { 'O', 'S', '-', 'V' };
        byte[] dataMarker = new byte[] { '"', 'd', 'a', 't', 'a', '"', ':' };

        // The first carryCount bytes of readBuffer are bytes held back from the previous read.
        // Each read appends after them, fills at most 1024 - carryCount bytes, and then readCount
        // counts both.
        byte[] readBuffer = new byte[1024];
        int readCount;
        int carryCount = 0;

        boolean firmwareContentStarted = false;
        boolean base64Started = false;
        boolean base64Ended = false;

        while ((readCount = inputStream.read(readBuffer, carryCount, readBuffer.length - carryCount)) != -1) {
            readCount += carryCount;
            carryCount = 0;
            byte[] searchBuffer = Arrays.copyOf(readBuffer, readCount);
            int markerPos = 0;

            // Check for OS marker if we haven't found base 64 yet
            if (!(firmwareContentStarted || base64Started)) {
                // A hit leaves markerPos at the OS marker, so the data marker is searched only
                // from there on, and a miss gives -1, which skips that search. After an earlier
                // hit markerPos stays 0, so the whole buffer is searched.
                markerPos = ByteHelper.find(searchBuffer, osMarker, markerPos);
                if (markerPos > -1) {
                    firmwareContentStarted = true;
                }
            }

            // Check for data marker after firmware found
            if (firmwareContentStarted && !base64Started) {
                markerPos = ByteHelper.find(searchBuffer, dataMarker, markerPos);
                // At least one byte must follow the colon. If a 1024-byte read has the marker at
                // 1017, then 1017 + 7 is not below 1024, so nothing starts and the else branch
                // carries the last 7 bytes so the search can retry with more data.
                if (markerPos > -1 && markerPos + dataMarker.length < readCount) {
                    base64Started = true;
                    // Include the seperator after the marker.
                    jsonOutputStream.write(readBuffer, 0, markerPos + dataMarker.length + 1);
                    // Example: a 1024-byte read with the marker at 500 writes bytes 0..507 (508
                    // bytes) as JSON and the remaining 1024 - 500 - 8 = 516 bytes as base64. The
                    // continue then skips the carry step.
                    base64OutputStream.write(readBuffer, markerPos + dataMarker.length + 1, readCount - markerPos - dataMarker.length - 1);
                    markerPos += dataMarker.length;
                    continue;
                }
            }

            // Once started, write all of the base64 into the file
            if (firmwareContentStarted && base64Started && !base64Ended) {
                // Search for the byte '"' signaling the end of the base64 string
                markerPos = ByteHelper.find(searchBuffer, (byte)'"', markerPos);
                // markerPos is 0 here because both searches above were skipped on this read. The
                // closing quote and everything after it go to JSON, so the parsed text keeps that
                // quote.
                if (markerPos > -1) {
                    base64OutputStream.write(readBuffer, 0, markerPos);
                    jsonOutputStream.write(readBuffer, markerPos, readCount - markerPos);
                    base64Ended = true;
                }
                if (!base64Ended) {
                    base64OutputStream.write(readBuffer, 0, readCount);
                }
            }
            else {
                if (!base64Started) {
                    // Until the base64 value starts, the last 7 bytes are held back, which is the
                    // length of the longer marker. A marker split across two reads is then found
                    // whole on the next pass. Example: 1024 bytes with no marker write 1017 bytes
                    // to JSON and move 7 to the front. After the value ends, nothing is carried.
                    carryCount = Math.min(readCount, dataMarker.length);
                }
                jsonOutputStream.write(readBuffer, 0, readCount - carryCount);
                System.arraycopy(readBuffer, readCount - carryCount, readBuffer, 0, carryCount);
            }
        }
        // Writes out the bytes still held back when the stream ends, so the JSON output loses
        // none.
        jsonOutputStream.write(readBuffer, 0, carryCount);
    }

    private void downloadFirmware() throws IOException {
        // From here on the inherited callback points at this object, whose onResponse and onError
        // do nothing. The parsed result is therefore handed to responseListener directly at the
        // end.
        responseListener = callback;
        callback = this;

        String fullUrl = this.getUrl();
        URL url = new URL(fullUrl);
        // A URL that is not HTTPS fails this cast. The ClassCastException then lands in execute's
        // catch like any other failure.
        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
        for (Map.Entry<String, String> header : this.buildHeaders().entrySet()) {
            urlConnection.setRequestProperty(header.getKey(), header.getValue());
        }
        urlConnection.setDoInput(true);
        urlConnection.connect();

        InputStream inputStream = urlConnection.getInputStream();

        // The base64 body goes to a temp file in the device cache directory. Only the remaining
        // JSON is held in memory.
        File tempFile = File.createTempFile("firmware_base64", null, deviceInformation.getCacheDirectory());
        FileOutputStream tempFileOutputStream = new FileOutputStream(tempFile);
        BufferedOutputStream bufferedFileOutputStream = new BufferedOutputStream(tempFileOutputStream);
        ByteArrayOutputStream responseJsonOutputStream = new ByteArrayOutputStream(10000);

        filterFirmwareStream(inputStream, bufferedFileOutputStream, responseJsonOutputStream);

        bufferedFileOutputStream.close();
        inputStream.close();

        String responseJson = responseJsonOutputStream.toString();

        BackendObjectMapper backendObjectMapper = new BackendObjectMapper();
        BackendAccessoryServicesResponseDTO backendAccessoryServicesResponseDTO = backendObjectMapper.readValue(responseJson, BackendAccessoryServicesResponseDTO.class);

        for (Map.Entry<String, BackendAccessoryFileDTO> fileEntry: backendAccessoryServicesResponseDTO.getData().getFiles().entrySet()) {
            String labelKey = fileEntry.getKey();
            // Only the first file whose key contains "os-v", in any letter case, is linked to the
            // temp file. If no key matches, nothing is cached.
            if (labelKey.toLowerCase().contains("os-v")) {
                CacheHelper.getInstance().addCachedFile(fileEntry.getKey(), tempFile);
                break;
            }
        }

        this.responseListener.onResponse(this, backendAccessoryServicesResponseDTO);
    }

    /**
     * Both are empty, so anything delivered through callback after the swap in downloadFirmware
     * stops here.
     */
    @Override public void onError(BackendRequest2 request, MposError error) {}

    @Override public void onResponse(BackendRequest2 request, String response) {}

    @Override
    public void execute() {
        if (deviceInformation.isFileCacheRequired()) {
            try {
                downloadFirmware();
            } catch (Exception e) {
                Log.e("GetFirmwareAccessoryService", "required firmware failure", e);
                // Any failure, from opening the connection through parsing and caching, reaches
                // the listener as SERVER_INVALID_RESPONSE with the exception's message.
                responseListener.onError(this,
                                   new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE,
                                                        e.getLocalizedMessage()));
            }
        } else {
            get(this.getUrl(), BackendAccessoryServicesResponseDTO.class);
        }
    }
}
