/*
 * Stand-in for the satellite menu fork's gap-degree provider, which the code called under the
 * obfuscated name android.view.ext.e; written from its caller (ContactFragment.openSatelliteMenu,
 * which passes the item count and on which side of the screen's middle the menu's centre lies).
 * It gives each item's angle, spread over a quarter circle that faces the middle of the screen,
 * so the items stay on screen. Angles are in degrees, 0 pointing right and 90 pointing down.
 */
package android.view.ext;

public class GapDegreeProvider {

    private static final float SPREAD = 90f;

    private final int count;

    private final boolean rightOfMiddle;

    private final boolean belowMiddle;

    public GapDegreeProvider(int count, boolean rightOfMiddle, boolean belowMiddle) {
        this.count = count;
        this.rightOfMiddle = rightOfMiddle;
        this.belowMiddle = belowMiddle;
    }

    public float[] getDegrees() {
        float towardMiddle = (float) Math.toDegrees(Math.atan2(belowMiddle ? -1 : 1, rightOfMiddle ? -1 : 1));
        float[] degrees = new float[count];
        for (int i = 0; i < count; i++) {
            degrees[i] = count == 1 ? towardMiddle : towardMiddle - SPREAD / 2 + SPREAD * i / (count - 1);
        }
        return degrees;
    }
}
