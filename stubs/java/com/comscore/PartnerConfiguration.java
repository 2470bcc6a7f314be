// Stand-in for comScore's PartnerConfiguration.
package com.comscore;

public class PartnerConfiguration extends ClientConfiguration {
    PartnerConfiguration(String partnerId) { super(partnerId); }

    public static class Builder {
        private String partnerId;

        public Builder partnerId(String id) {
            partnerId = id;
            return this;
        }

        public PartnerConfiguration build() { return new PartnerConfiguration(partnerId); }
    }
}
