/*
 * Plain mutable holder pairing an interval amount with an integer date field.
 */
package com.sollario.googlebilling.models;

public class ExpiryDateDataM {

    public int dateInterval;
    public int dateField;
}
