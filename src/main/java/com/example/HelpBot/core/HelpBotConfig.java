/*
 * An immutable pair of strings plus two flags, built only through Builder. Each setter changes the
 * builder and returns it for chaining, and build copies the current values into a new config.
 * Later builder changes do not reach a config that has already been built, and one builder can
 * build several configs.
 */
package com.example.HelpBot.core;

/**
 * channelId and domain name the helpdesk; the two switches are kept as given.
 */
public class HelpBotConfig {
    private final String channelId;
    private final String domain;
    private final boolean fullPrivacyMode;
    private final boolean enableSseNotification;

    private HelpBotConfig(Builder builder) {
        this.channelId = builder.channelId;
        this.domain = builder.domain;
        this.fullPrivacyMode = builder.fullPrivacyMode;
        this.enableSseNotification = builder.enableSseNotification;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getDomain() {
        return domain;
    }

    public static class Builder {
        /**
         * Unset strings are "" rather than null, so conversationUrl's URLEncoder calls always get
         * a string unless a setter is explicitly given null.
         */
        private String channelId = "";
        private String domain = "";
        private boolean fullPrivacyMode;
        private boolean enableSseNotification;

        public Builder channelId(String channelId) {
            this.channelId = channelId;
            return this;
        }

        public Builder domain(String domain) {
            this.domain = domain;
            return this;
        }

        public Builder fullPrivacyMode(boolean fullPrivacyMode) {
            this.fullPrivacyMode = fullPrivacyMode;
            return this;
        }

        public Builder enableSseNotification(boolean enableSseNotification) {
            this.enableSseNotification = enableSseNotification;
            return this;
        }

        public HelpBotConfig build() {
            return new HelpBotConfig(this);
        }
    }
}
