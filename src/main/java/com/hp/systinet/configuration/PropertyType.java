package com.hp.systinet.configuration;

/**
 * Kind of a stored value, with the text kept for it in the bType column.
 */
public enum PropertyType {
    STRING("txt"),
    BINARY("bin"),
    SERIALIZABLE("ser");

    private final String textRepresentation;

    private PropertyType(String aTextRepresentation) {
        this.textRepresentation = aTextRepresentation;
    }

    public String getTextRepresentation() {
        return textRepresentation;
    }

    /**
     * @throws IllegalArgumentException for a text that no type has
     */
    public static PropertyType valueOfTextRepresentation(String aText) {
        for (PropertyType type : values()) {
            if (type.textRepresentation.equals(aText)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown property type: " + aText);
    }

    /**
     * @return STRING for a string, BINARY for a byte array, SERIALIZABLE for any other object
     */
    public static PropertyType valueOfObjectInstance(Object aValue) {
        if (aValue instanceof String) {
            return STRING;
        }
        return aValue instanceof byte[] ? BINARY : SERIALIZABLE;
    }
}
