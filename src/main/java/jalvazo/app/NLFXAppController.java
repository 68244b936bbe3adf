/*
 * Base class for controllers that each build one menu of the main window. Each subclass holds the
 * main controller and reaches the window and the program's shutdown only through it.
 */
package jalvazo.app;

import javafx.fxml.Initializable;
import javafx.scene.control.Menu;
import javafx.stage.Stage;

/**
 * Base of the controllers that make a menu of the main window.
 */
public abstract class NLFXAppController implements Initializable {

    protected NLFXMainController mainController;

    /**
     * A controller cannot exist without the main controller, so every helper below may call it
     * without a null check.
     */
    protected NLFXAppController(NLFXMainController mainController) {
        if (mainController == null) {
            throw new IllegalArgumentException("mainController is null.");
        }

        this.mainController = mainController;
    }

    /**
     * The menu this controller makes, to be put into the main window's menu bar.
     */
    protected abstract Menu getMenu();

    protected Stage getStage() {
        return this.mainController.getStage();
    }

    /**
     * Does nothing while the main controller has no stage, so it can be called at any time.
     */
    protected void setFullScreen(boolean fullScreen) {
        Stage stage = this.getStage();
        if (stage != null) {
            stage.setFullScreen(fullScreen);
        }
    }

    protected void quitSystem() {
        this.mainController.quitSystem();
    }
}
