/*
 * An empty public class with no fields or methods.
 */
package com.elverio.asobo.acosys.text;

public class Reserved {
}
