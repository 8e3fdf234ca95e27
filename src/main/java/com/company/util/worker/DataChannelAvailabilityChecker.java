package com.company.util.worker;

// Implemented by the library's caller; for a socket, reachable while it is open.
public interface DataChannelAvailabilityChecker {
    boolean dataChannelCanBeReachable();
}
