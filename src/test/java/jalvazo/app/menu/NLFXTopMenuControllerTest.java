/*
 * Exercises the top menu and tool bar of a main window built once for the class on the JavaFX
 * thread, whose showWebPage only records URLs in PAGES. Menu items are found by FXML id through a
 * recursive walk of all menus and fired on the JavaFX thread, and dialogs left showing are
 * collected and hidden by takeDialogs. The tests share state the program persists, the SSH server
 * list, imported Orb models and tool bar choices, so each test sets up the state it needs instead
 * of relying on test order.
 */
package jalvazo.app.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.FX;
import jalvazo.app.NLFXMainController;
import jalvazo.com.env.Environments;
import jalvazo.com.ssh.SSHServerFactory;
import jalvazo.input.lammps.gnnp.OrbModelType;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The top menu as the main window installs it: NLFXTopMenu.fxml with NLFXTopMenuController. */
@Timeout(60)
class NLFXTopMenuControllerTest {

    /**
     * Shared by all tests, since the window built in openWindow outlives each test; a test clears
     * it before relying on its contents.
     */
    private static final List<String> PAGES = new ArrayList<>();

    private static NLFXMainController mainController;

    @BeforeAll
    static void openWindow() throws Exception {
        // The anonymous subclass keeps web items from opening pages, so their URLs can be compared
        // in order.
        mainController = FX.call(() -> new NLFXMainController(new Stage()) {
            @Override
            public void showWebPage(String url) {
                PAGES.add(url);
            }
        });
    }

    private static Stream<MenuItem> items(List<MenuItem> items) {
        // Depth-first: each item is followed by the items of its submenu, recursively, so nested
        // items are found too.
        return items.stream().flatMap(item -> Stream.concat(Stream.of(item),
                item instanceof Menu ? items(((Menu) item).getItems()) : Stream.empty()));
    }

    private static MenuItem item(NLFXMainController controller, String id) {
        // The first match in menu order wins; with no item of that id orElseThrow throws
        // NoSuchElementException.
        return controller.getMenuBar().getMenus().stream().flatMap(menu -> items(List.of(menu)))
                .filter(item -> id.equals(item.getId())).findFirst().orElseThrow();
    }

    private static void fire(String id) throws Exception {
        FX.run(() -> item(mainController, id).fire());
    }

    private static List<String> buttons(NLFXMainController controller) {
        // Only the buttons now on the tool bar, in their order; an item that is not a Button would
        // throw ClassCastException.
        return controller.getToolBar().getItems().stream().map(node -> ((Button) node).getText())
                .collect(Collectors.toList());
    }

    /** The dialogs showing now; each is closed. */
    private static List<DialogPane> takeDialogs() throws Exception {
        return FX.call(() -> {
            List<DialogPane> panes = new ArrayList<>();
            // Copied before hiding, because hiding changes the live window list.
            for (Window window : new ArrayList<>(Window.getWindows())) {
                if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane) {
                    panes.add((DialogPane) window.getScene().getRoot());
                    window.hide();
                }
            }
            return panes;
        });
    }

    @Test
    void webItemAndChatbotButtonOpenTheirAddresses() throws Exception {
        // Drops entries left by earlier tests, since PAGES is shared.
        PAGES.clear();
        // Makes sure the Chatbot button is on the tool bar, whatever an earlier test hid.
        fire("showAllMItem");
        fire("lmManMItem");
        // Fires every button labelled Chatbot; with the assertion below there must be exactly one.
        FX.run(() -> mainController.getToolBar().getItems().stream()
                .filter(node -> "Chatbot".equals(((Button) node).getText())).forEach(node -> ((Button) node).fire()));
        // The order follows the firing: the manual item first, then the button.
        assertEquals(List.of(Environments.getWebsites().getManLammpsWebsite(),
                Environments.getWebsites().getAdvanceNanoLaboChatbotWebsite()), PAGES);
    }

    @Test
    void importedModelIsListedUntilDeleted(@TempDir File dir) throws Exception {
        File model = new File(dir, "mine.ckpt");
        Files.writeString(model.toPath(), "model");
        // The static chooser hook of ImportAction is replaced, so no native file dialog opens and
        // the import gets this file.
        ImportAction.fileChooser = (chooser, owner) -> List.of(model);

        // The import copies the chosen file into the additional Orb model directory and registers
        // it under its file name.
        fire("orbModelMItem");
        assertTrue(new File(OrbModelType.getAdditionalDirectory(), "mine.ckpt").isFile());
        assertNotNull(OrbModelType.valueOfName("mine.ckpt"));

        FX.run(() -> {
            // Queued before the delete item fires, so it runs once the JavaFX thread is free or in
            // a dialog's nested event loop, by which time the dialog is showing.
            Platform.runLater(() -> {
                DialogPane pane = (DialogPane) Window.getWindows().stream().filter(Window::isShowing)
                        .map(window -> window.getScene().getRoot()).filter(root -> root instanceof DialogPane)
                        .findFirst().orElseThrow();
                ComboBox<?> comboBox = (ComboBox<?>) pane.lookup(".combo-box");
                // The combo's items are model names, and mine.ckpt is picked by its index among
                // them.
                comboBox.getSelectionModel().select(comboBox.getItems().indexOf("mine.ckpt"));
                ((Button) pane.lookupButton(ButtonType.OK)).fire();
            });
            item(mainController, "deleteOrbMItem").fire();
        });
        assertFalse(new File(OrbModelType.getAdditionalDirectory(), "mine.ckpt").exists());
        assertNull(OrbModelType.valueOfName("mine.ckpt"));
    }

    @Test
    void focusIsAddedOnceThenWarns() throws Exception {
        SSHServerFactory factory = SSHServerFactory.getInstance();
        // Any FOCUS server left by an earlier run is removed, so the first firing adds it.
        factory.getSSHServers().removeIf(server -> "FOCUS".equals(server.getData().getTitle()));
        int count = factory.getSSHServers().size();
        // Closes dialogs already showing, so only the two from this test are read below.
        takeDialogs();

        fire("focusMItem");
        fire("focusMItem");
        // Only the first firing adds a server; the second only warns.
        assertEquals(count + 1, factory.getSSHServers().size());
        assertEquals(List.of("FOCUS has been added as a SSH server.", "FOCUS has already been set."),
                takeDialogs().stream().map(DialogPane::getHeaderText).collect(Collectors.toList()));
        // The added server is removed and the list saved, so the persisted servers are as before
        // the test.
        factory.getSSHServers().removeIf(server -> "FOCUS".equals(server.getData().getTitle()));
        factory.saveSSHServers();
    }

    @Test
    void toolbarButtonsHideAndShowAndStaySoAfterRestart() throws Exception {
        // Starts with all buttons shown, whatever an earlier test or run left.
        fire("showAllMItem");
        assertEquals(List.of("Molecule", "Jupyter", "Chatbot"), buttons(mainController));

        // Unchecking the item takes its button off the tool bar at once.
        FX.run(() -> ((CheckMenuItem) item(mainController, "showJupyterMItem")).setSelected(false));
        assertEquals(List.of("Molecule", "Chatbot"), buttons(mainController));

        // A second controller built now reads the tool bar choices saved by the first, as a new
        // start of the program would.
        NLFXMainController restarted = FX.call(() -> new NLFXMainController(new Stage()));
        assertEquals(List.of("Molecule", "Chatbot"), buttons(restarted));
        assertFalse(((CheckMenuItem) item(restarted, "showJupyterMItem")).isSelected());

        // hideAll empties the tool bar and also unchecks the item of each button.
        fire("hideAllMItem");
        assertEquals(List.of(), buttons(mainController));
        assertFalse(((CheckMenuItem) item(mainController, "showMoleculeMItem")).isSelected());
    }
}
