package com.torrotix.devilfish.common;

/**
 * The status that a server answers on the socket protocol.
 */
public enum StatusCode {
    OK,
    INTERNAL_ERROR,
    SERVICE_NOT_FOUND,
    SERVICE_METHOD_NOT_FOUND
}
