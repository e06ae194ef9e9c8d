/*
 * A mutable width and height pair in pixels; the setters let the size change after the holder is
 * handed out, and every reader sees the new values.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * The ad's size in pixels, shared by the mediator and the player view.
 */
class AdfurikunViewHolder {
    private int width;
    private int height;

    AdfurikunViewHolder(int width, int height) {
        this.width = width;
        this.height = height;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    void setWidth(int width) {
        this.width = width;
    }

    void setHeight(int height) {
        this.height = height;
    }
}
