/*
 * Reply model of the live status request, carrying only the common return_code.
 */
package com.dallaria.httpapi;

public class NfApiLiveStatusModel extends NfApiModel {
}
