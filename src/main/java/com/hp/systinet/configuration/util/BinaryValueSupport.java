package com.hp.systinet.configuration.util;

import com.hp.systinet.configuration.ConfigurationException;
import com.hp.systinet.configuration.PropertyType;
import com.hp.systinet.configuration.db.L10nConfigurationDB;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Turns property values into the columns that store them, and back.
 */
public final class BinaryValueSupport {

    /**
     * A value as stored: a string in sValue with no bType, anything else as bytes in bValue with
     * their type.
     */
    public static class Serialized {
        public String sValue;
        public byte[] bValue;
        public PropertyType bType;
    }

    private BinaryValueSupport() {
    }

    /**
     * @throws ConfigurationException when the value can not be serialized
     */
    public static Serialized serialize(String name, Object value) {
        Serialized result = new Serialized();
        PropertyType type = PropertyType.valueOfObjectInstance(value);
        if (type == PropertyType.STRING) {
            result.sValue = (String) value;
            return result;
        }
        result.bType = type;
        if (type == PropertyType.BINARY) {
            result.bValue = (byte[]) value;
        } else {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(value);
            } catch (IOException e) {
                throw new ConfigurationException(new L10nConfigurationDB("configuration.db.error-setting-bvalue", name), e);
            }
            result.bValue = bytes.toByteArray();
        }
        return result;
    }

    /**
     * @return the value the bytes hold by their type; null for null bytes
     * @throws ConfigurationException when a serialized object can not be read
     */
    public static Object deserialize(String name, byte[] bytes, PropertyType type) {
        if (bytes == null || type == PropertyType.BINARY) {
            return bytes;
        }
        if (type == PropertyType.STRING) {
            return new String(bytes, StandardCharsets.UTF_8);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new ConfigurationException(new L10nConfigurationDB("configuration.db.error-reading-bvalue", name), e);
        }
    }

    public static Object deserialize(String name, InputStream stream, PropertyType type) {
        try {
            return deserialize(name, readBytes(stream), type);
        } catch (IOException e) {
            throw new ConfigurationException(new L10nConfigurationDB("configuration.db.error-reading-bvalue", name), e);
        }
    }

    /**
     * @return every byte of the stream; null for a null stream
     */
    public static byte[] readBytes(InputStream stream) throws IOException {
        return stream == null ? null : ByteStreams.toByteArray(stream);
    }
}
