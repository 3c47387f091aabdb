package pl.VALDATRO.lib.validetecode;

/**
 * As SetOfficeTask, but removes this device from the office left behind.
 */
public class DeselectOfficeTask extends SetOfficeTask {

    public DeselectOfficeTask() {
        method = "deselectoffice";
    }
}
