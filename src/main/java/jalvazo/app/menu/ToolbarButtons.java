/*
 * Keeps each tool-bar button's visibility in a boolean property and mirrors it in a check menu
 * item. Callers register check items with addToolbarButton and buttons with setButton.
 * updateButtons then rebuilds the button part of the tool bar from the stored state, so it has to
 * run after the buttons are set. Toggling a check item, or showing or hiding all buttons, writes
 * the property first and then calls updateButtons, which reads the property back.
 */
package jalvazo.app.menu;

import jalvazo.com.env.Environments;

import java.util.EnumMap;
import java.util.Map;

import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ToolBar;

/**
 * The tool-bar buttons and the check items that show or hide them. Whether a button is shown is
 * stored in the properties, so it stays so after a restart. Buttons are shown by default.
 */
public class ToolbarButtons {

    private static final String PROP_SHOW_PREFIX = "toolbar.show.";

    private final ToolBar toolBar;

    private final Map<ToolbarButtonType, CheckMenuItem> menuItems;

    private final Map<ToolbarButtonType, Button> buttons;

    public ToolbarButtons(ToolBar toolBar) {
        this.toolBar = toolBar;
        this.menuItems = new EnumMap<>(ToolbarButtonType.class);
        this.buttons = new EnumMap<>(ToolbarButtonType.class);
    }

    private static String getShowKey(ToolbarButtonType type) {
        // E.g. MOLECULE gives the key toolbar.show.molecule.
        return PROP_SHOW_PREFIX + type.name().toLowerCase();
    }

    private static boolean isShown(ToolbarButtonType type) {
        // A property that was never stored counts as shown.
        return Environments.getProp().getBoolProperty(getShowKey(type), true);
    }

    /**
     * The check item takes the stored state; checking or unchecking it stores the new state and
     * shows or hides the button.
     */
    public void addToolbarButton(ToolbarButtonType type, CheckMenuItem menuItem) {
        this.menuItems.put(type, menuItem);
        menuItem.setSelected(isShown(type));
        // setAllShown also fires this listener when it changes a check item, which writes the same
        // value and rebuilds once more before setAllShown's own update.
        menuItem.selectedProperty().addListener(o -> {
            Environments.getProp().setProperty(getShowKey(type), menuItem.isSelected());
            this.updateButtons();
        });
    }

    public void setButton(ToolbarButtonType type, Button button) {
        this.buttons.put(type, button);
    }

    public void showToolbarButtons() {
        this.setAllShown(true);
    }

    public void hideToolbarButtons() {
        this.setAllShown(false);
    }

    private void setAllShown(boolean shown) {
        // Every type is stored, even one with no registered check item or button, so an item
        // registered later picks up the state.
        for (ToolbarButtonType type : ToolbarButtonType.values()) {
            Environments.getProp().setProperty(getShowKey(type), shown);
            CheckMenuItem menuItem = this.menuItems.get(type);
            if (menuItem != null) {
                menuItem.setSelected(shown);
            }
        }

        this.updateButtons();
    }

    /**
     * Puts the shown buttons, in the order of ToolbarButtonType, after any other tool-bar items.
     */
    public void updateButtons() {
        // Only this object's buttons are removed, and the shown ones are appended after the rest.
        // EnumMap iteration keeps ToolbarButtonType order whatever order setButton was called in.
        this.toolBar.getItems().removeAll(this.buttons.values());
        for (Map.Entry<ToolbarButtonType, Button> entry : this.buttons.entrySet()) {
            if (isShown(entry.getKey())) {
                this.toolBar.getItems().add(entry.getValue());
            }
        }
    }
}
