/*
 * Carries one integer position, set at construction and only read back through its getter.
 */
package com.sollario.feedapp.event;

public class PrintEvent{
    private  int position;

    public PrintEvent(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
