/*
 * A single callback that receives one photo position as an int.
 */
package com.ObviVex.CrossWallpapers;

public interface OnPhotoClickListener {
    void onPhotoClick(int position);
}
