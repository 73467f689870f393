package cn.belvetec.rememberedittext;

/** Shows the history popup once the keyboard has had time to close. */
class ShowPopupRunnable implements Runnable {
    private final RememberEditText view;

    ShowPopupRunnable(RememberEditText view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.showPopup();
    }
}
