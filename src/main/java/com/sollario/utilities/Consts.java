/*
 * A process-wide debug switch, off until code assigns it.
 */
package com.sollario.utilities;

public class Consts {

    public static boolean isDebug = false;
}
