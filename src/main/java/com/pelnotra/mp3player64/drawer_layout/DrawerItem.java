/*
 * Holds the drawable id a drawer row uses for its icon, which also selects its label.
 */
package com.pelnotra.mp3player64.drawer_layout;

public class DrawerItem {

    int imgResID;

    public DrawerItem(int ImgResID) {
        super();
        imgResID = ImgResID;
    }

    public int getImgResID() {
        return imgResID;
    }

}
