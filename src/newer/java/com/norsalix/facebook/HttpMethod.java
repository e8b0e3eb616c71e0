package com.norsalix.facebook;

/**
 * Enum representing the different HTTP methods supported by the Graph API
 * endpoint.
 */
public enum HttpMethod {
    /**
     * The GET method requests a representation of the specified resource.
     */
    GET,

    /**
     * The POST method requests that the server accept the entity enclosed in
     * the request as a new subordinate of the web resource identified by the
     * URI.
     */
    POST,

    /**
     * The DELETE method requests that the server delete the resource identified
     * by the URI.
     */
    DELETE;
}
