/*
 * JSON keys read from server replies; ServerClient treats errno 0 as success.
 */
package com.zenberia.multispace.network;

public interface ResponseKeys {
    String errnoKey = "errno";
    String dataKey = "data";
}
