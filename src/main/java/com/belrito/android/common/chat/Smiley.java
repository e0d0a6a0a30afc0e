package com.belrito.android.common.chat;

/**
 * A smiley of the chat: the text that stands for it (":-)"), its name and description, and its
 * picture (file name or drawable resource).
 */
public class Smiley {

    private String text;
    private String name;
    private String description;
    private String image;
    private int imageResId;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The description, else the name.
     */
    public String getDescriptionName() {
        return description != null && description.length() > 0 ? description : name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setImageResId(int imageResId) {
        this.imageResId = imageResId;
    }

    public int getDrawableId() {
        return imageResId;
    }

    public int getIconResId() {
        return imageResId;
    }
}
