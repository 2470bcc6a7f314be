// Stand-in for comScore's PublisherConfiguration.
package com.comscore;

public class PublisherConfiguration extends ClientConfiguration {
    public final boolean secureTransmission;
    public final boolean vce;

    PublisherConfiguration(String publisherId, boolean secureTransmission, boolean vce) {
        super(publisherId);
        this.secureTransmission = secureTransmission;
        this.vce = vce;
    }

    public static class Builder {
        private String publisherId;
        private boolean secureTransmission;
        private boolean vce;

        public Builder publisherId(String id) {
            publisherId = id;
            return this;
        }

        public Builder secureTransmission(boolean secure) {
            secureTransmission = secure;
            return this;
        }

        public Builder vce(boolean enabled) {
            vce = enabled;
            return this;
        }

        public PublisherConfiguration build() { return new PublisherConfiguration(publisherId, secureTransmission, vce); }
    }
}
