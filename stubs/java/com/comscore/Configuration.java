// Stand-in for comScore's Configuration: the client configurations added to it.
package com.comscore;

import java.util.ArrayList;
import java.util.List;

public class Configuration {
    public final List<ClientConfiguration> clients = new ArrayList<>();

    public void addClient(ClientConfiguration client) { clients.add(client); }
}
