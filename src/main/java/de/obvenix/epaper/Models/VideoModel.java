package de.obvenix.epaper.Models;

/**
 * One video of the start page's video row. href is the YouTube video id, img the preview image
 * URL.
 */
public class VideoModel {
    public String name;
    public String description;
    public String href;
    public String guid;
    public String img;

    public VideoModel() {
        name = "";
        description = "";
        href = "";
        guid = "";
        img = "";
    }
}
