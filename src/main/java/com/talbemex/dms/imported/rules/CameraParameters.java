/*
 * Holds the camera parameter strings copied from a rule's "parameters" object. Width and height
 * stay as raw text and become integers only when read, falling back to 1920 by 1080 when the text
 * is missing or not a number.
 */
package com.talbemex.dms.imported.rules;

import android.support.annotation.Nullable;

class CameraParameters {

    private String height;
    private String width;
    private String limited;

    private String settings;
    private String postProcessing;

    int getWidth(){
        try{
            return Integer.parseInt(width);
        }
        catch (Exception e){
            //not well formatted
        }

        // Integer.parseInt throws on null as well as on non-numeric text, so a width that was
        // never set also ends up here.
        return 1920; //default
    }

    int getHeight(){
        try{
            return Integer.parseInt(height);
        }
        catch (Exception e){
            //not well formatted
        }
        return 1080;//default
    }

    public void setHeight(@Nullable String height) {
        this.height = height;
    }

    public void setWidth(@Nullable String width) {
        this.width = width;
    }

    @Nullable
    public String getLimited() {
        return limited;
    }

    public void setLimited(@Nullable String limited) {
        this.limited = limited;
    }

    String getSettings() {
        return settings;
    }

    void setSettings(String settings) {
        this.settings = settings;
    }

    String getPostProcessing() {
        return postProcessing;
    }

    void setPostProcessing(String postProcessing) {
        this.postProcessing = postProcessing;
    }

}
