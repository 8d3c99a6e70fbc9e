/*
 * Reply model of the timeline search, carrying only the common return_code.
 */
package com.dallaria.httpapi;

public class NfApiSearchTimelineModel extends NfApiModel {
}
