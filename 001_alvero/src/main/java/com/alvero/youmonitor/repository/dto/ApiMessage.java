package com.alvero.youmonitor.repository.dto;

/**
 * A payload of the sharing service's requests and responses.
 */
public interface ApiMessage {
}
