package com.dallezo.loadsheddingnotifier;

/** The kinds of area alert: the slot has begun, it begins soon, or it may begin (early warning). */
public enum AlertType {
    ALARM,
    WARNING,
    EARLY_WARNING
}
