package com.hp.systinet.configuration.command;

import com.hp.systinet.configuration.strategy.ScopeFallbackStrategy;

/**
 * Part common to the commands: the fallback strategy, DOMAIN_USER unless set.
 */
public abstract class AbstractCommand {

    private ScopeFallbackStrategy scopeFallbackStrategy = ScopeFallbackStrategy.DOMAIN_USER;

    public ScopeFallbackStrategy getScopeFallbackStrategy() {
        return scopeFallbackStrategy;
    }

    public void setScopeFallbackStrategy(ScopeFallbackStrategy aScopeFallbackStrategy) {
        this.scopeFallbackStrategy = aScopeFallbackStrategy;
    }
}
