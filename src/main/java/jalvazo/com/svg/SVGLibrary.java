/*
 * Builds JavaFX icon nodes from fixed SVG path data. Each SVGData constant carries a path drawn in
 * a 24 by 24 box. getGraphic turns that path into an SVGPath, scales it to the requested size,
 * styles it and wraps it in a Group.
 */
package jalvazo.com.svg;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.shape.FillRule;
import javafx.scene.shape.SVGPath;

/**
 * Small icons drawn from SVG paths.
 */
public final class SVGLibrary {

    /**
     * The icons, each a path in a 24 x 24 box (holes by the even-odd rule).
     */
    public enum SVGData {
        GEAR("M22.7 9.6 L22.7 14.4 L19.6 14.5 L19.1 15.6 L21.3 17.9 L17.9 21.3 L15.6 19.1 L14.5 19.6"
                + " L14.4 22.7 L9.6 22.7 L9.5 19.6 L8.4 19.1 L6.1 21.3 L2.7 17.9 L4.9 15.6 L4.4 14.5"
                + " L1.3 14.4 L1.3 9.6 L4.4 9.5 L4.9 8.4 L2.7 6.1 L6.1 2.7 L8.4 4.9 L9.5 4.4 L9.6 1.3"
                + " L14.4 1.3 L14.5 4.4 L15.6 4.9 L17.9 2.7 L21.3 6.1 L19.1 8.4 L19.6 9.5 Z"
                + " M12 8.5 A3.5 3.5 0 1 0 12.01 8.5 Z"),

        VECTOR_DOWN("M4 8 L20 8 L12 17 Z"),

        VECTOR_RIGHT("M8 4 L17 12 L8 20 Z"),

        CHECK("M2.5 12.5 L5.5 9.5 L9.5 13.5 L18.5 4.5 L21.5 7.5 L9.5 19.5 Z"),

        FILE("M4 1 L15 1 L21 7 L21 23 L4 23 Z M6 3 L6 21 L19 21 L19 9 L13 9 L13 3 Z"),

        INFO("M12 1.5 A10.5 10.5 0 1 0 12.01 1.5 Z M10.75 10 L13.25 10 L13.25 18.5 L10.75 18.5 Z"
                + " M10.75 5.5 L13.25 5.5 L13.25 8 L10.75 8 Z");

        /**
         * The SVG path commands; only getGraphic reads them.
         */
        private final String content;

        private SVGData(String content) {
            this.content = content;
        }
    }

    /**
     * The side of the square that all path data is drawn in; each scale factor is the requested
     * size divided by it.
     */
    private static final double BOX_SIZE = 24.0;

    private SVGLibrary() {
    }

    /**
     * The icon scaled to size x size, with the given inline style and style class (each may be
     * null).
     */
    public static Node getGraphic(SVGData data, double size, String style, String styleClass) {
        // A null icon yields a null node rather than an empty one, so callers must accept null.
        if (data == null) {
            return null;
        }

        SVGPath path = new SVGPath();
        path.setContent(data.content);
        // Even-odd filling turns each inner subpath into a hole rather than filling over it.
        path.setFillRule(FillRule.EVEN_ODD);
        // The path is scaled rather than resized: size 16 gives a factor of 16 / 24 ≈ 0.667 on
        // both axes.
        path.setScaleX(size / BOX_SIZE);
        path.setScaleY(size / BOX_SIZE);
        if (style != null) {
            path.setStyle(style);
        }
        if (styleClass != null) {
            path.getStyleClass().add(styleClass);
        }

        // a Group lays out the scaled bounds, so the icon takes size x size
        return new Group(path);
    }
}
