// Stand-in for the vendor analytics SDK's com.xiaomi.onetrack.Configuration and its Builder:
// holds the settings given to OneTrack.createInstance.
package com.xiaomi.onetrack;

public class Configuration {
    private final String appId;
    private final String channel;
    private final OneTrack.Mode mode;
    private final boolean exceptionCatcherEnable;
    private final boolean useCustomPrivacyPolicy;

    private Configuration(Builder builder) {
        appId = builder.appId;
        channel = builder.channel;
        mode = builder.mode;
        exceptionCatcherEnable = builder.exceptionCatcherEnable;
        useCustomPrivacyPolicy = builder.useCustomPrivacyPolicy;
    }

    String getAppId() {
        return appId;
    }

    public static class Builder {
        private String appId;
        private String channel;
        private OneTrack.Mode mode = OneTrack.Mode.APP;
        private boolean exceptionCatcherEnable;
        private boolean useCustomPrivacyPolicy;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder setMode(OneTrack.Mode mode) {
            this.mode = mode;
            return this;
        }

        public Builder setExceptionCatcherEnable(boolean enable) {
            exceptionCatcherEnable = enable;
            return this;
        }

        public Builder setUseCustomPrivacyPolicy(boolean use) {
            useCustomPrivacyPolicy = use;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
