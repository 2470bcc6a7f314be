// Stand-in for Airship's AirshipConfigOptions: the app's Airship keys and notification settings.
package com.urbanairship;

public class AirshipConfigOptions {
    public final String developmentAppKey;
    public final String developmentAppSecret;
    public final String productionAppKey;
    public final String productionAppSecret;
    public final boolean inProduction;
    public final int notificationAccentColor;
    public final String notificationChannel;

    private AirshipConfigOptions(Builder b) {
        developmentAppKey = b.developmentAppKey;
        developmentAppSecret = b.developmentAppSecret;
        productionAppKey = b.productionAppKey;
        productionAppSecret = b.productionAppSecret;
        inProduction = b.inProduction;
        notificationAccentColor = b.notificationAccentColor;
        notificationChannel = b.notificationChannel;
    }

    public static class Builder {
        private String developmentAppKey, developmentAppSecret, productionAppKey, productionAppSecret, notificationChannel;
        private boolean inProduction;
        private int notificationAccentColor;

        public Builder setDevelopmentAppKey(String key) { developmentAppKey = key; return this; }

        public Builder setDevelopmentAppSecret(String secret) { developmentAppSecret = secret; return this; }

        public Builder setProductionAppKey(String key) { productionAppKey = key; return this; }

        public Builder setProductionAppSecret(String secret) { productionAppSecret = secret; return this; }

        public Builder setInProduction(boolean production) { inProduction = production; return this; }

        public Builder setNotificationAccentColor(int color) { notificationAccentColor = color; return this; }

        public Builder setNotificationChannel(String channel) { notificationChannel = channel; return this; }

        public AirshipConfigOptions build() { return new AirshipConfigOptions(this); }
    }
}
