package ui;

import controller.Controller;

/** The line of feedback a screen shows its user; empty when there is none. */
public class FeedbackController extends Controller {
    private String text = "";

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        changed();
    }
}
