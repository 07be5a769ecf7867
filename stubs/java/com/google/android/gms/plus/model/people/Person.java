// Stand-in (Google+): a person's id, name and picture.
package com.google.android.gms.plus.model.people;

public final class Person {
    private final String id, displayName;
    private final Image image;

    public Person(String id, String displayName, String imageUrl) {
        this.id = id;
        this.displayName = displayName;
        this.image = new Image(imageUrl);
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Image getImage() {
        return image;
    }

    public Person freeze() {
        // Returns this object, not the frozen copy Play services makes to outlive its buffer.
        return this;
    }

    public static final class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public boolean hasUrl() {
            return !url.isEmpty();
        }

        public String getUrl() {
            return url;
        }
    }
}
