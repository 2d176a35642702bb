/*
 * Declares an empty class with no fields or methods.
 */
package com.brivavio.rfid.api;

public class RfidPacket {
}
