/*
 * Sizes a source image on a panel by AspectMode: FIT shrinks one side, FILL keeps the panel size
 * and crops, and the other modes use the full panel.
 */
package dev.velrivo.common.display;

public record DisplayGeometry(float width, float height, float u0, float u1, float v0, float v1) {
    public static DisplayGeometry calculate(AspectMode mode, float panelWidth, float panelHeight, float sourceAspect) {
        // Sizes have a floor of 0.001, so computing the panel aspect never divides by zero.
        float w = Math.max(0.001F, panelWidth), h = Math.max(0.001F, panelHeight), panelAspect = w / h;
        if (mode == AspectMode.STRETCH || mode == AspectMode.ORIGINAL || sourceAspect <= 0F) {
            return new DisplayGeometry(w, h, 0F, 0F, 0F, 0F);
        }
        if (mode == AspectMode.FIT) {
            return sourceAspect > panelAspect
                    ? new DisplayGeometry(w, w / sourceAspect, 0F, 0F, 0F, 0F)
                    : new DisplayGeometry(h * sourceAspect, h, 0F, 0F, 0F, 0F);
        }
        if (sourceAspect > panelAspect) {
            float visible = panelAspect / sourceAspect, crop = (1F - visible) / 2F;
            return new DisplayGeometry(w, h, crop, crop, 0F, 0F);
        }
        // Source narrower than the panel: a 2 by 1 panel with a square source gives visible 0.5,
        // so v0 and v1 each crop 0.25.
        float visible = sourceAspect / panelAspect, crop = (1F - visible) / 2F;
        return new DisplayGeometry(w, h, 0F, 0F, crop, crop);
    }
}
