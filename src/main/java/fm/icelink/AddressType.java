/*
 * Distinguishes the two IP address families, IPv4 and IPv6.
 */
package fm.icelink;

enum AddressType {
    IPv4, IPv6
}
