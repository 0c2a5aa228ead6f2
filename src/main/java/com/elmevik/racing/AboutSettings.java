/*
 * Same screen as About but with the wallpaper picker button hidden.
 */
package com.elmevik.racing;

public class AboutSettings extends About
{
    @Override
    protected boolean showPicker()
    {
        return false;
    }
}
