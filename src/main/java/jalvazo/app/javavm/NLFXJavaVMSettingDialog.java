/*
 * Settings dialog for the Java VM's maximum heap, which restartSystem applies on the next start,
 * and for the browser's hardware acceleration, which goes straight to JxBrowserDriver. The heap
 * field is empty when the stored value is 0 or missing.
 */
package jalvazo.app.javavm;

import jalvazo.app.NLFXMainController;
import jalvazo.app.setting.FXSettingDialog;
import jalvazo.com.env.Environments;
import jalvazo.com.jxbrowser.JxBrowserDriver;

import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;

/**
 * The maximum memory of the Java VM, applied by the next (re)start, and the hardware acceleration
 * of the browser.
 */
public class NLFXJavaVMSettingDialog extends FXSettingDialog {

    private final TextField memoryField;

    private final CheckBox acceleratedBox;

    public NLFXJavaVMSettingDialog(NLFXMainController mainController) {
        super(mainController, "Setting of Java VM", "Set the Java VM. The memory takes effect at the next start.");

        int memory = Environments.getProp().getIntProperty(NLFXMainController.PROP_JAVAVM_MEMORY, 0);
        // A stored value of 0 or less is shown as an empty field rather than "0".
        this.memoryField = this.addTextField("Maximum memory [MB]", memory > 0 ? Integer.toString(memory) : "");
        // Blank keeps the memory of the running VM, shown as the prompt.
        this.memoryField.setPromptText(Long.toString(Runtime.getRuntime().maxMemory() / (1024L * 1024L)));

        this.acceleratedBox = this.addCheckBox("Hardware acceleration of browser", JxBrowserDriver.isHardwareAccelerated());
    }

    @Override
    protected void setProperties() {
        storeInt(NLFXMainController.PROP_JAVAVM_MEMORY, this.memoryField);
        // Unlike the memory, acceleration is not saved through a property here but handed straight
        // to the driver.
        JxBrowserDriver.setHardwareAccelerated(this.acceleratedBox.isSelected());
    }
}
