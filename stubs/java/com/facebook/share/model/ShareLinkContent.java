// Stand-in for the Facebook SDK's link content.
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent extends ShareContent {
    private String contentTitle;

    public String getContentTitle() {
        return contentTitle;
    }

    public static class Builder {
        private final ShareLinkContent content = new ShareLinkContent();

        public Builder setContentTitle(String title) {
            content.contentTitle = title;
            return this;
        }

        public Builder setContentDescription(String description) {
            return this;
        }

        public Builder setContentUrl(Uri url) {
            content.contentUrl = url;
            return this;
        }

        public ShareLinkContent build() {
            // Every call returns the one object the builder edits, whereas the SDK's build()
            // creates a new one.
            return content;
        }
    }
}
