/*
 * Draws a switch-style graphic for a toggle button out of plain shapes. A pill-shaped track is
 * coloured by the state, a white knob sits at its right or left end, and a label follows, all in a
 * horizontal box of fixed size.
 */
package jalvazo.com.ui;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;

/**
 * The graphic of a toggle button drawn as a switch: a rounded track with its knob on the right
 * when on and on the left when off, followed by a text.
 */
public final class ToggleGraphics {

    private ToggleGraphics() {
    }

    /**
     * Gives the same graphic with the text not bold.
     */
    public static Node getGraphic(double width, double height, boolean on, String text, String styleClass) {
        return getGraphic(width, height, on, text, false, styleClass);
    }

    /**
     * The style class goes to the whole graphic (width x height); bold sets the text in bold.
     */
    public static Node getGraphic(double width, double height, boolean on, String text, boolean bold,
            String styleClass) {
        double trackWidth = 2.0 * height;

        Rectangle track = new Rectangle(trackWidth, height);
        // Arcs equal to the height round both ends of the track into half circles.
        track.setArcWidth(height);
        track.setArcHeight(height);
        track.setFill(on ? Color.web("#3c9a5f") : Color.web("#b0b0b0"));

        // A radius of height / 2 - 2, with the 2-pixel margin below, fits the knob exactly: height
        // 20 gives a diameter of 16 plus 2 + 2 of margin.
        Circle knob = new Circle(0.5 * height - 2.0, Color.WHITE);

        StackPane knobPane = new StackPane(track, knob);
        StackPane.setAlignment(knob, on ? Pos.CENTER_RIGHT : Pos.CENTER_LEFT);
        StackPane.setMargin(knob, new Insets(2.0));
        // Keeps the knob pane at the track's size even when the box offers it more room, so the
        // knob stays on the track.
        knobPane.setMaxSize(trackWidth, height);

        Label label = new Label(text == null ? "" : text);
        // inline, since the button's transparent base would make the text white
        label.setStyle("-fx-text-fill: #333333;" + (bold ? " -fx-font-weight: bold;" : ""));

        HBox box = new HBox(0.25 * height, knobPane, label);
        box.setAlignment(Pos.CENTER_LEFT);
        box.setPrefSize(width, height);
        // With the minimum equal to the preferred size, the box never shrinks below width x
        // height.
        box.setMinSize(width, height);
        if (styleClass != null) {
            box.getStyleClass().add(styleClass);
        }
        return box;
    }
}
