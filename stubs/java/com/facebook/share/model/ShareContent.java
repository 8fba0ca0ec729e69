// Stand-in for the Facebook SDK's shared content: a link.
package com.facebook.share.model;

import android.net.Uri;

public abstract class ShareContent {
    protected Uri contentUrl;

    public Uri getContentUrl() {
        return contentUrl;
    }
}
