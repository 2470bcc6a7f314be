// Stand-in for comScore's ClientConfiguration: the id a partner or publisher is known by.
package com.comscore;

public class ClientConfiguration {
    public final String id;

    ClientConfiguration(String id) { this.id = id; }
}
