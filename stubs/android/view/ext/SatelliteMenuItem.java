/*
 * Stand-in for the satellite menu library's SatelliteMenuItem (no registry serves the library),
 * written from its caller (ContactFragment.setupSatelliteMenu): one button of a SatelliteMenu, the
 * id reported when it is clicked and its image.
 */
package android.view.ext;

public class SatelliteMenuItem {

    private final int id;

    private final int imgResourceId;

    public SatelliteMenuItem(int id, int imgResourceId) {
        this.id = id;
        this.imgResourceId = imgResourceId;
    }

    public int getId() {
        return id;
    }

    public int getImgResourceId() {
        return imgResourceId;
    }
}
