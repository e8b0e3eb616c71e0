/*
 * Declares a single callback through which an implementer is told the current Request.
 */
package com.norsalix.facebook;

interface RequestOutputStream {
    void setCurrentRequest(Request currentRequest);
}
