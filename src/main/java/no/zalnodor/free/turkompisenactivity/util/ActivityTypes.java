/*
 * Lists the two activity kinds: hiking and skiing.
 */
package no.zalnodor.free.turkompisenactivity.util;

public enum ActivityTypes {
    HIKING, SKIING,;
}
