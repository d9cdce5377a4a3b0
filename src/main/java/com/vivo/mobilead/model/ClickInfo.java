package com.vivo.mobilead.model;

/**
 * Details of an ad click; nothing reads them yet.
 */
public class ClickInfo {
}
