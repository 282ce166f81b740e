package unnamed;

/** Opens the options dialog of the main window. */
public final class OptionDialogTask implements Runnable {
    private final MainFrame owner;

    OptionDialogTask(MainFrame owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
    }
}
