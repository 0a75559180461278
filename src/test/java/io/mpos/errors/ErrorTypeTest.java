package io.mpos.errors;

import io.mpos.shared.errors.DefaultMposError;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Error types carry the source their name starts with and a distinct camel-case key; errors keep
 * type, source and cause through the runtime exception and through serialization.
 */
public class ErrorTypeTest {

    private static String camel(String name) {
        StringBuilder key = new StringBuilder();
        for (String word : name.split("_")) {
            key.append(word.equals("SDK") ? word : word.charAt(0) + word.substring(1).toLowerCase());
        }
        return key.toString();
    }

    @Test
    public void nameStartsWithSourceAndKeyIsItsCamelCase() {
        Set<String> keys = new HashSet<>();
        for (ErrorType type : ErrorType.values()) {
            assertTrue(type.name(), type.name().startsWith(type.getErrorSource().name()));
            assertEquals(camel(type.name()), type.getKey());
            assertTrue("duplicate key " + type.getKey(), keys.add(type.getKey()));
        }
    }

    @Test
    public void runtimeExceptionCarriesTypeSourceAndDeveloperInfo() {
        MposRuntimeException exception = new MposRuntimeException(ErrorType.ACCESSORY_BUSY, "reader busy");
        MposError error = exception.getError();
        assertEquals(ErrorType.ACCESSORY_BUSY, error.getErrorType());
        assertEquals(ErrorSource.ACCESSORY, error.getErrorSource());
        assertEquals("reader busy", error.getDeveloperInfo());
        assertTrue(error.isSdkError());

        IOException cause = new IOException("socket closed");
        DefaultMposError fromException = new DefaultMposError(cause);
        assertEquals(ErrorType.INTERNAL_INCONSISTENCY, fromException.getErrorType());
        assertEquals(ErrorSource.INTERNAL, fromException.getErrorSource());
        assertEquals("socket closed", fromException.getDeveloperInfo());
        assertSame(cause, fromException.getException());
    }

    @Test
    public void errorSurvivesSerialization() throws Exception {
        DefaultMposError error = new DefaultMposError(ErrorType.SERVER_TIMEOUT, "no answer").add(new IOException("timeout"));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(error);
        }
        MposError copy;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            copy = (MposError) in.readObject();
        }

        assertEquals(ErrorType.SERVER_TIMEOUT, copy.getErrorType());
        assertEquals(ErrorSource.SERVER, copy.getErrorSource());
        assertEquals("no answer", copy.getDeveloperInfo());
        assertEquals("timeout", copy.getException().getMessage());
    }
}
