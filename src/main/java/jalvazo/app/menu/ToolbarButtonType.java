/*
 * Names the tool-bar buttons; ToolbarButtons places them in this declaration order.
 */
package jalvazo.app.menu;

/**
 * The buttons of the main window's tool bar, in the order they are shown.
 */
public enum ToolbarButtonType {
    MOLECULE,
    JUPYTER,
    CHATBOT
}
