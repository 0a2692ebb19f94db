package com.quaridor.ccmd.data.tools;

/**
 * Receives the needle that indexOfFirstMatch found.
 */
class MatchHolder {
    public String match;
}
