package com.hp.systinet.configuration.util;

import com.hp.systinet.configuration.command.GetCommand;
import com.hp.systinet.configuration.command.IterateCommand;
import com.hp.systinet.configuration.command.ListCommand;
import com.hp.systinet.configuration.scope.ConfigurationScope;
import com.hp.systinet.configuration.scope.ScopeDimension;
import com.hp.systinet.configuration.strategy.ScopeFallbackStrategy;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang.Validate;

/**
 * Checks and conversions shared by the configurations.
 */
public final class ConfigurationUtils {

    private ConfigurationUtils() {
    }

    /**
     * @throws IllegalArgumentException for a null or empty name
     */
    public static void validatePropertyName(String name) {
        Validate.notEmpty(name, "property name is empty");
    }

    /**
     * @throws IllegalArgumentException for a command without scope, strategy or valid name
     */
    public static void validateCommand(GetCommand command) {
        Validate.notNull(command, "command=null");
        Validate.notNull(command.getScope(), "GetCommand.scope==null");
        Validate.notNull(command.getScopeFallbackStrategy(), "GetCommand.scopeFallbackStrategy==null");
        validatePropertyName(command.getName());
    }

    /**
     * @throws IllegalArgumentException for a command without scope or strategy
     */
    public static void validateCommand(ListCommand command) {
        Validate.notNull(command, "command=null");
        Validate.notNull(command.getScope(), "ListCommand.scope==null");
        Validate.notNull(command.getScopeFallbackStrategy(), "ListCommand.scopeFallbackStrategy==null");
    }

    /**
     * @throws IllegalArgumentException for a command without scopes or strategy
     */
    public static void validateCommand(IterateCommand command) {
        Validate.notNull(command, "command=null");
        Validate.noNullElements(command.getScopes(), "IterateCommand.scopes");
        Validate.notNull(command.getScopeFallbackStrategy(), "IterateCommand.scopeFallbackStrategy==null");
    }

    /**
     * Tells whether the next scope's value wins over the previous one's, by the rule of the
     * strategy: under USER_DOMAIN a user's value before a shared one, else the more specific
     * domain first and, in one domain, the user's value.
     */
    public static boolean isSecondSubscope(ConfigurationScope prev, ConfigurationScope next,
            ScopeFallbackStrategy strategy) {
        if (strategy == ScopeFallbackStrategy.USER_DOMAIN && prev.isOwnerScope() != next.isOwnerScope()) {
            return next.isOwnerScope();
        }
        String prevDomain = prev.getDescriptor().get(ScopeDimension.DOMAIN);
        if (prevDomain.equals(next.getDescriptor().get(ScopeDimension.DOMAIN))) {
            return next.isOwnerScope();
        }
        // the parents of the more specific domain hold the other one
        return next.getParentDomains().contains(prevDomain);
    }

    /**
     * @return the decoded value of a binary holder; any other value as it is
     */
    public static Object fromObject(Object value) {
        return value instanceof BinaryValueHolderImpl ? ((BinaryValueHolderImpl) value).getValue() : value;
    }

    /**
     * @return the stored bytes, or the UTF-8 bytes of a string value
     */
    public static InputStream valueToStream(BinaryValueSupport.Serialized data) {
        return new ByteArrayInputStream(data.bValue != null ? data.bValue
                : data.sValue.getBytes(StandardCharsets.UTF_8));
    }
}
