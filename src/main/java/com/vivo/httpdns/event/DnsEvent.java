/*
 * Empty event type passed to DnsConfig.handleEvent.
 */
package com.vivo.httpdns.event;

public class DnsEvent {
}
