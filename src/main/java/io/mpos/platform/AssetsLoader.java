package io.mpos.platform;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the resource files the SDK ships with.
 */
public interface AssetsLoader {

    /**
     * @param name the name of the resource
     * @return the stream of the resource
     * @throws IOException if the resource cannot be opened
     */
    InputStream getResourceAsInputStream(String name) throws IOException;
}
