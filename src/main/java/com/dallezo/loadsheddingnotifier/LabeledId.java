package com.dallezo.loadsheddingnotifier;

//simple model class holding a label and an associated zone id
class LabeledId {

    public LabeledId(String label, int idVal) {
        this.label = label;
        this.id = idVal;
    }

    public int getId() {
        return id;
    }

    /**
     * Views that render items through toString() show the label, not the id.
     */
    @Override
    public String toString() {
        return label;
    }

    private String label;
    private int id;
}
