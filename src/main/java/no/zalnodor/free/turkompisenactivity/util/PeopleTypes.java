/*
 * Declares four constants, STROLLER, CHILDREN, NORMAL and FAST, with no fields or methods.
 */
package no.zalnodor.free.turkompisenactivity.util;

public enum PeopleTypes {
    STROLLER,
    CHILDREN,
    NORMAL,
    FAST
}
