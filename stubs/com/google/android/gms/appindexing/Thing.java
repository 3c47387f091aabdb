// Stand-in for Google's app indexing (play-services-appindexing), which no registry here serves:
// only the members SelectOfficeActivity calls. A thing is a plain holder of its name and address.
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Thing {

    public final String name;
    public final Uri url;

    private Thing(String name, Uri url) {
        this.name = name;
        this.url = url;
    }

    public static class Builder {
        private String name;
        private Uri url;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setUrl(Uri url) {
            this.url = url;
            return this;
        }

        public Thing build() {
            return new Thing(name, url);
        }
    }
}
