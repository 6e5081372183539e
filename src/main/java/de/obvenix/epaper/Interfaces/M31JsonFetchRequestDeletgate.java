package de.obvenix.epaper.Interfaces;

import java.util.Map;

/**
 * Supplies the POST parameters and HTTP headers for a JSON fetch request.
 */
public interface M31JsonFetchRequestDeletgate {

    // delivers the request params
    Map<String, String> getParams();

    /**
     * delivers the request headers.
     */
    Map<String, String> getHeaders();
}
