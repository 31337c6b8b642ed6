/*
 * Stand-in for the maker's com.hp.systinet.lang.Pair, which no registry serves: a plain
 * immutable pair with only the members this project calls.
 */
package com.hp.systinet.lang;

public class Pair<F, S> {
    private final F first;
    private final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }
}
